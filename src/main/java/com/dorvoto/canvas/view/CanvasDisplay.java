/*
 * Holds the display transform as a committed matrix plus a temporary pan matrix for a gesture in
 * progress; setting a pan makes currentMatrix the committed one followed by the pan. The dirty
 * flag is set by init and by commits, and is cleared by the caller.
 */
package com.dorvoto.canvas.view;

import android.graphics.Matrix;

public class CanvasDisplay {
	private Matrix displayMatrix = new Matrix();
	private Matrix panningMatrix = new Matrix();
	private Matrix currentMatrix = new Matrix();
	private boolean isPanning;
	private boolean dirty;

	public CanvasDisplay() {
	}

	/**
	 * Folds the given matrix, not the stored pan, into the committed one, then resets the pan.
	 */
	public void commitPanningMatrix(Matrix target) {
		isPanning = false;
		displayMatrix.postConcat(target);
		currentMatrix.set(displayMatrix);
		panningMatrix.reset();
		setDirty(true);
	}

	public Matrix getCurrentMatrix() {
		return currentMatrix;
	}

	public Matrix getDisplayMatrix() {
		return displayMatrix;
	}

	public Matrix getPanningMatrix() {
		return panningMatrix;
	}

	public void init(Matrix matrix) {
		currentMatrix.set(matrix);
		displayMatrix.set(matrix);
		setDirty(true);
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isPanning() {
		return isPanning;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setPanningMatrix(Matrix target) {
		panningMatrix.set(target);
		currentMatrix.set(displayMatrix);
		currentMatrix.postConcat(panningMatrix);
		isPanning = true;
	}
}
