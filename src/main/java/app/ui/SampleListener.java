package app.ui;

/**
 * Receives the average colour sampled under a point.
 */
public interface SampleListener {
	/**
	 * Each channel arrives already averaged, in 0..255, and is shown as it comes.
	 */
	public void setSampleAverage(int red, int green, int blue);
}
