package com.echo.touch;

public class Point2f {
	/**
	 * @uml.property  name="x"
	 */
	private float x;
	/**
	 * @uml.property  name="y"
	 */
	private float y;
	
	static {          
		new Point2f(0.0f, 0.0f);
	}
	
	protected Point2f() {
	}

	protected Point2f(float x, float y) {
		this.x = x;
		this.y = y;
	}
	/**
	 * Getter of the property <tt>x</tt>
	 * @return  Returns the x.
	 * @uml.property  name="x"
	 */
	protected final float getX() {
		return x;
	}
	/**
	 * Setter of the property <tt>x</tt>
	 * @param x  The x to set.
	 * @uml.property  name="x"
	 */
	protected final void setX(float x) {
		this.x = x;
	}
	/**
	 * Getter of the property <tt>y</tt>
	 * @return  Returns the y.
	 * @uml.property  name="y"
	 */
	protected final float getY() {
		return y;
	}
	/**
	 * Setter of the property <tt>y</tt>
	 * @param y  The y to set.
	 * @uml.property  name="y"
	 */
	protected final void setY(float y) {
		this.y = y;
	}
}
