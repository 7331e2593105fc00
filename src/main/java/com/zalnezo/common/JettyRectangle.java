/*
 * Plain holder for one jetty surface: an integer type code and four corner coordinates, each with
 * a getter and a setter. The code matches one of the TYPE_ constants, but nothing here checks the
 * code or checks that the corners form a rectangle.
 */
package com.zalnezo.common;

public class JettyRectangle
{
    /**
     * Values for type. An unset type stays 0, which matches none of them.
     */
    public static int TYPE_WOOD = 1;
    public static int TYPE_STONE = 2;
    public static int TYPE_ASPHALT = 3; 
    public static int TYPE_GRASS = 4;
    public static int TYPE_GRAVEL = 5;

    private int type;
    /**
     * Every corner is null until its setter is called, and no order of corners is enforced.
     */
    private Coordinate cornerOne;
    private Coordinate cornerTwo;
    private Coordinate cornerThree;
    private Coordinate cornerFour;
	
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public Coordinate getCornerOne()
	{    
		return cornerOne;
	}

	public void setCornerOne(Coordinate cornerOne)
	{    
		this.cornerOne = cornerOne;
	}

	public Coordinate getCornerTwo()
	{    
		return cornerTwo;
	}

	public void setCornerTwo(Coordinate cornerTwo)
	{    
		this.cornerTwo = cornerTwo;
	}

	public Coordinate getCornerThree()
	{    
		return cornerThree;
	}

	public void setCornerThree(Coordinate cornerThree)
	{    
		this.cornerThree = cornerThree;
	}

	public Coordinate getCornerFour()
	{    
		return cornerFour;
	}

	public void setCornerFour(Coordinate cornerFour)
	{    
		this.cornerFour = cornerFour;
	}
}
