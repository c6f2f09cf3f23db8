/**
 * One cell of the grid, used for each snake segment and for the food. direction is the 0-3 index
 * (up, down, left, right) into headImages and bodyImages.
 */
public class SnakeCell
{
	int row;
	int col;
	int direction = 0;

	/**
	 * Puts the cell on a random cell of the rows x cols grid.
	 */
	public SnakeCell(int rows, int cols)
	{
		row = (int)(Math.random()*rows);
		col = (int)(Math.random()*cols);
	}
}
