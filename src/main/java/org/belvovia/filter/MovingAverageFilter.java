package org.belvovia.filter;

/**
 * A moving average filter.
 * The weighted average gives more weight to the most recent samples.
 *         WMA = ((n*s1) + (n-1*s2) ...) / (n+(n-1) + ...)
 *  n is te number of samples.
 *  s1 is the most recent sample .. sn is the oldest sample.
 *
 */

public class MovingAverageFilter {

	private static final String TAG = MovingAverageFilter.class.getSimpleName(); 
	/**
	 * Oldest sample at index 0, newest at the end; length must be at least 1.
	 */
	private double[] window;  
	private boolean filled = false;
	
	/**
	 * Unfilled slots start at 0 and pull the average down until fill is called or enough samples
	 * arrive.
	 */
	public MovingAverageFilter(int length){
		window = new double[length];
	}
	
	public void fill(double value){
		for(int i = 0; i < window.length; i++){
			window[i] = value;
		}
		filled = true;
	}
	
	public boolean isFilled(){
		return filled;
	}
	
	public double addSample(double value){
		double sumWeights = 0.0;
		double sumSamples = 0.0;
		
		// Shift the previous samples over one space in the array to make room for the lastest sample.
		for(int i = 0; i < window.length - 1; i++){
			window[i] = window[i +1];
			sumWeights += (i+1);
			sumSamples += (i+1) * window[i];
		}
		
		// Put the latest sample on the end of the queue.
		int last = window.length -1;
		window[last] = value;
		
		sumWeights += (last + 1);
		// Weights run 1..n with n on the newest, e.g. length 3: (1*oldest + 2*middle + 3*newest) /
		// 6.
		double weightedAverage =  (sumSamples + (window.length * value))/sumWeights;
		return weightedAverage;
	}
}
