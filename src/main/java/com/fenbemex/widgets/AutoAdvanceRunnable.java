/*
 * Moves a slider forward one slide each time it runs, and wraps back to the first slide once it
 * passes the end.
 */
package com.fenbemex.widgets;

final class AutoAdvanceRunnable implements Runnable
{
    private final MiSliderLayout slider;

    AutoAdvanceRunnable(final MiSliderLayout slider)
    {
        this.slider = slider;
    }

    
	@Override
	public final void run()
    {
    	final MiSliderLayout slider = this.slider;
        int target = slider.getCurrentPosition() + 1;
        
        // wrap around to the first slide without animation
        boolean animate = true;
        // A position outside the adapter's range restarts at slide 0 with no animation. For
        // example, with 5 slides and current position 4, the target 5 fails the bound, so the
        // pager jumps straight to 0.
        if(target < 0 || target >= slider.getAdapter().getCount())
        {
            animate = false;
            target = 0;
        }

        // When the pager already shows the target, setting the item would not change it, so the
        // slider is asked to show that slide directly instead.
        if(slider.pager.getCurrentItem() != target)
            slider.pager.setCurrentItem(target, animate);
        else
            slider.showSlide(target);
    }
}
