/*
 * Callback that receives a tool's result along with a cancellation flag.
 */
package com.dorvoto.canvas.view;

public interface ToolListener<T> {
	
	public void onToolResult(ToolMenu.Tool tool, T data, boolean cancelled);
	
}
