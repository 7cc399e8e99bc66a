public class MyTimer {
	double[] times = new double[8];
	int next = 0;
	int count = 0;

	// average of the last few frame times
	public double updateAverage(double ms){
		times[next] = ms;
		next = (next + 1) % times.length;
		if(count < times.length)count++;
		double sum = 0;
		// Until eight samples exist, only the filled slots are summed, so unused zeros never pull
		// the average down.
		for(int i = 0;i<count;i++)sum += times[i];
		return sum / count;
	}
}
