/*
 * Interpolator that runs another interpolator, or a linear one, backwards.
 */
package es.valridor.lib.util.ui;

import android.view.animation.Interpolator;

public class ReverseInterpolator implements Interpolator {

	private Interpolator reversed;	
	
	public ReverseInterpolator() {
		super();
	}
	
	public ReverseInterpolator(Interpolator reversed) {
		this.reversed = reversed;
	}

	@Override
	public float getInterpolation(float paramFloat) {
		float res = 0;
		if (reversed != null){
			// For an inner output of 0.3 this returns 0.7. Outputs above 1 would reflect to
			// positive values rather than go negative.
			res = Math.abs(reversed.getInterpolation(paramFloat)-1.0f);
		} else {
			res = Math.abs(paramFloat-1.0f);
		}
		
		return res;
	}

}
