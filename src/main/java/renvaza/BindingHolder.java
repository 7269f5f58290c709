/*
 * Lets a DrawContext binding be stored on an object and read back.
 */
package renvaza;

public interface BindingHolder {
	public void setBinding(DrawContext binding);
	public DrawContext getBinding();
}
