/*
 * Wraps an integer ValueAnimator so the same code runs below and above Honeycomb. The constructor
 * builds either a NineOldAndroids animator (older platforms) or the framework one. It wires that
 * animator's update and lifecycle listeners to the abstract onT* callbacks and passes this
 * wrapper, so subclasses read values through it. Each setter and getter forwards to whichever
 * animator was built, so set up duration and repeat with setDuration, setRepeatCount and
 * setRepeatMode, then call start.
 */
package es.valridor.lib.animation;

import android.annotation.SuppressLint;
import android.os.Build;

import com.nineoldandroids.animation.ValueAnimator;

/**Permite crear animaciones con los ValueAnimator
 * de manera que funciona con Android 2.X
 * */
public abstract class TValueAnimator {
	
	/**Repeat infinitely*/
	public static final int INFINITE  = ValueAnimator.INFINITE;
	/**
	 * Mode for setRepeatMode that restarts from the first value on each repeat.
	 */
	public static final int RESTART  = ValueAnimator.RESTART;
	
	/**
	 * Computed once per instance; it decides which of the two animator fields below is built, and
	 * the other stays null.
	 */
	private boolean isOld = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	private android.animation.ValueAnimator animator;
	private com.nineoldandroids.animation.ValueAnimator nanimator;
	
	@SuppressLint("NewApi")
	public TValueAnimator(final int ... values){
		if(isOld){
			nanimator  =  com.nineoldandroids.animation.ValueAnimator.ofInt(values);
			nanimator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.
					AnimatorUpdateListener() {
						
						@Override
						public void onAnimationUpdate(
								com.nineoldandroids.animation.ValueAnimator animation) {
							// Passes the wrapper rather than the library animator, so the subclass
							// reads getAnimatedValue and getAnimatedFraction through the same API
							// on any version.
							onTAnimationUpdate(TValueAnimator.this);
						}
					});
			
			nanimator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
				
				@Override
				public void onAnimationCancel(
						com.nineoldandroids.animation.Animator animation) {
					onTAnimationCancel(TValueAnimator.this);
					
				}
				
				@Override
				public void onAnimationEnd(
						com.nineoldandroids.animation.Animator animation) {
					onTAnimationEnd(TValueAnimator.this);
					
				}
				
				@Override
				public void onAnimationRepeat(
						com.nineoldandroids.animation.Animator animation) {
					onTAnimationRepeat(TValueAnimator.this);
					
				}
				
				@Override
				public void onAnimationStart(
						com.nineoldandroids.animation.Animator animation) {
					onTAnimationStart(TValueAnimator.this);
					
				}
			});
		}else{
			animator =  android.animation.ValueAnimator.ofInt(values);
			animator.addUpdateListener(new android.animation.ValueAnimator.
					AnimatorUpdateListener() {
						
						@Override
						public void onAnimationUpdate(
								android.animation.ValueAnimator animation) {
							onTAnimationUpdate(TValueAnimator.this);
						}
					});
			
			animator.addListener(new android.animation.Animator.AnimatorListener() {
				
				@Override
				public void onAnimationCancel(
						android.animation.Animator animation) {
					onTAnimationCancel(TValueAnimator.this);
					
				}
				
				@Override
				public void onAnimationEnd(
						android.animation.Animator animation) {
					onTAnimationEnd(TValueAnimator.this);
					
				}

				@Override
				public void onAnimationRepeat(
						android.animation.Animator animation) {
					onTAnimationRepeat(TValueAnimator.this);					
				}
				
				@Override
				public void onAnimationStart(
						android.animation.Animator animation) {
					onTAnimationStart(TValueAnimator.this);
					
				}
			});
		}
	}
	
	/**
	 * Subclasses implement all five; they are called from whichever animator was built and receive
	 * this wrapper.
	 */
	public abstract void onTAnimationUpdate(TValueAnimator animator);
	public abstract void onTAnimationCancel(TValueAnimator animator);
	public abstract void onTAnimationEnd(TValueAnimator animator);
	public abstract void onTAnimationStart(TValueAnimator animator);
	public abstract void onTAnimationRepeat(TValueAnimator animator);
	
	@SuppressLint("NewApi")
	public void setDuration(final long durat){
		// Checks the SDK level directly; the test matches isOld, so the same animator field is
		// used.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			nanimator.setDuration(durat);
		}else{
			animator.setDuration(durat);
		}
	}
	public Object getAnimatedValue(){
		// For an ofInt animator the value is an Integer between the given keyframes, so cast it
		// before use.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB?
				nanimator.getAnimatedValue():animator.getAnimatedValue();
	}
	
	public void start(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			nanimator.start();
		}else{
			animator.start();
		}
	}
	
	/**
	 * Set how many times the animation should be repeated. If the repeat
     * count is 0, the animation is never repeated. If the repeat
     * count is greater than 0 or {@link #INFINITE}, the repeat mode will be
     * taken into account. The repeat count is 0 by default.
	 * */
	public void setRepeatCount(final int value){
		// E.g. setRepeatCount(2) runs the animation three times in all and fires
		// onTAnimationRepeat twice.
		if(isOld){
			nanimator.setRepeatCount(value);
		}else{
			animator.setRepeatCount(value);
		}
	}
	/**
	 * Repeat mode, such as {@link #RESTART}
	 * */
	public void setRepeatMode(final int value){
		if(isOld){
			nanimator.setRepeatMode(value);
		}else{
			animator.setRepeatMode(value);
			
		}
	}
	
	public float getAnimatedFraction(){
		// Fraction that the wrapped animator used for its latest frame, read from the animator
		// that isOld selected.
		if(isOld){
			return nanimator.getAnimatedFraction();
		}else{
			return animator.getAnimatedFraction();
			
		}
	}
	

}
