/*
 * Keeps per-channel signal-level estimates for one WifiNetwork and sums their linear power. On
 * first construction, the shared 41-row by 7-column lossTable is scanned once to record the row
 * holding each column's zero and the share of each row's linear power around its peak; these
 * static results serve every instance. addSample parses a 1-based channel string, blends the
 * reading into that channel's estimate with a time-based weight, adds the estimate's linear power
 * to totalPower and marks the estimator complete once the sample count reaches the channel count.
 * reset clears counters and flags but keeps the estimates, and toString renders the state through
 * formatDb.
 */
package com.fenrovia.engine;

import java.text.DecimalFormat;

public class SignalEstimator {
	static boolean verbose = false;
	public static int[] bandCounts = new int[4];
	/**
	 * For each of the 7 columns, the index of the last lossTable row whose value is exactly 0,
	 * filled by computeZeroIndex.
	 */
	public static int[] zeroRowIndex = new int[7];
	/**
	 * Set between computeZeroIndex and computeWeights, so only a constructor that finds it false
	 * runs both; the results are static and shared.
	 */
	public static boolean tableReady = false;
	/**
	 * Every value is zero or negative and is read as decibels: computeWeights turns each into
	 * linear power with 10^(v/10), so 0 maps to 1 and -10 to 0.1.
	 */
	public static final double[][] lossTable = new double[][] {
		{-2.880376544, -10.3886507, -15.22088029, -20.30708564, -21.45859512, -18.58081562, -13.69454574}, 
		{-2.130754207, -8.941970021, -15.52147921, -19.15329748, -21.54123424, -18.51524881, -14.94109379}, 
		{-1.495070324, -7.563470308, -16.4543678, -18.44692602, -22.07354013, -18.69404038, -16.85706893}, 
		{-0.936430506, -6.32547211, -18.93890915, -17.77718041, -21.57748386, -18.84800121, -19.75583687}, 
		{-0.466630233, -5.064240865, -22.44038045, -17.59175116, -18.61844175, -18.63931636, -23.84561162}, 
		{-0.15515676, -3.915531561, -20.41936448, -17.94678575, -16.04793711, -18.50319171, -23.0276764}, 
		{0, -2.880489586, -16.60433695, -18.61533592, -13.78607121, -18.46034242, -20.82536996}, 
		{-0.064486306, -1.928116884, -12.56852166, -19.02692175, -12.1492033, -18.47653503, -17.92814049}, 
		{-0.3820536, -1.157862664, -9.315263771, -17.5430745, -10.80033723, -18.41642709, -15.5781263}, 
		{-1.102542709, -0.557514111, -6.686915781, -14.63852513, -10.0217022, -18.28978414, -14.04225322}, 
		{-2.288543151, -0.204609544, -4.649579731, -11.71198731, -9.627560335, -18.5070378, -13.27965452}, 
		{-4.00920413, 0, -2.966685562, -9.000051114, -9.959588704, -18.93352945, -13.27862576}, 
		{-6.595763705, -0.028310982, -1.697361757, -6.693318389, -10.95781613, -19.61291174, -14.34319653}, 
		{-10.53889273, -0.264574354, -0.785601686, -4.773662151, -13.28713683, -20.57592921, -16.7709553}, 
		{-17.04312083, -0.764808864, -0.216587337, -3.237994829, -18.2396622, -22.54638552, -22.4047857}, 
		{-22.22022133, -1.504768749, 0, -1.969546617, -23.80205491, -25.20402924, -20.97181294}, 
		{-14.67802683, -2.561299712, -0.152098667, -1.067236922, -15.31159073, -28.63806359, -16.21955506}, 
		{-11.19828397, -3.971895317, -0.735040351, -0.447800342, -9.708383026, -25.79419975, -12.36187627}, 
		{-9.67282711, -5.80560064, -1.772712562, -0.088323068, -6.258887652, -19.53219193, -9.726444213}, 
		{-9.382092464, -8.004821998, -3.303552084, 0, -3.912021459, -15.11050565, -8.239823114}, 
		{-10.37406768, -10.6542236, -5.499085578, -0.133403488, -2.242195807, -11.50144297, -7.663895897}, 
		{-12.57231195, -13.66673136, -8.587511556, -0.471323068, -1.061255903, -8.723957612, -8.008382218}, 
		{-17.26692221, -16.90409763, -13.39176576, -1.051182334, -0.345681115, -6.372664443, -9.386136065}, 
		{-24.09968962, -19.93729742, -21.16658488, -1.853426964, 0, -4.461533342, -12.5435017}, 
		{-18.02955905, -21.64323496, -21.66140729, -2.920778656, -0.003637021, -2.977639869, -19.66363417}, 
		{-12.95294214, -21.82522176, -16.23505376, -4.1892049, -0.360901427, -1.837833506, -17.62285726}, 
		{-10.23025414, -21.34727341, -13.9012353, -5.736739898, -1.065529877, -1.002083144, -10.68277734}, 
		{-8.726104929, -20.44816233, -13.01304335, -7.477141726, -2.100439035, -0.439185546, -6.557913513}, 
		{-8.180031357, -19.36936488, -13.32540811, -9.448274817, -3.460797997, -0.134927624, -3.940389176}, 
		{-8.401797603, -18.72868233, -14.37296288, -11.52810282, -5.221652895, 0, -2.213030378}, 
		{-9.27473975, -18.15506601, -16.40667678, -13.70046761, -7.299349274, -0.069582681, -1.096228214}, 
		{-10.83989025, -18.27538042, -19.33235186, -15.66267787, -9.995988409, -0.329471383, -0.405211546}, 
		{-13.21397584, -18.40937826, -22.50023315, -17.64357521, -13.15642041, -0.751605682, -0.067143584}, 
		{-16.08565881, -19.2666751, -25.07235418, -19.03285778, -17.48517759, -1.371661617, 0}, 
		{-16.94469993, -20.47915094, -23.08238384, -20.53036779, -23.33951421, -2.083233838, -0.178027294}, 
		{-15.50947532, -22.00212326, -19.56547758, -21.91150389, -25.59416777, -2.964908209, -0.588743288}, 
		{-13.18870651, -23.82630033, -17.34858855, -22.57584495, -21.86272001, -3.964187043, -1.117288228}, 
		{-11.08886077, -24.93670645, -15.98449067, -23.48733076, -19.37125924, -5.089097341, -1.810260171}, 
		{-9.387007082, -24.36279738, -15.22221481, -24.59505455, -17.98221216, -6.37162484, -2.611594906}, 
		{-8.215550565, -22.62103401, -14.81604177, -25.15239716, -17.17432852, -7.730041116, -3.61402908}, 
		{-7.46670587, -20.40546122, -14.80867698, -26.31375858, -16.81751761, -9.259667346, -4.672135387}
	};
	/**
	 * One entry per lossTable row, sized in the static initializer and filled by computeWeights.
	 */
	private static double[] normalizedWeights;
	public double totalPower;
	public double theta;
	public double phi;
	public WifiNetwork network;
	String label = new String();
	/**
	 * Smoothed level per channel, indexed by channel number minus one, starting at -100 until
	 * samples arrive.
	 */
	public double[] rssiEstimates;
	private long[] lastUpdated;
	/**
	 * Counts accepted samples, not distinct channels, so repeated samples on one channel also
	 * advance it; as a byte it wraps negative after 127.
	 */
	public byte receivedCount;
	public boolean complete = false;
	public double offset = 0;
	public boolean active = true;
	public boolean stale = false;
	public boolean valid = false;
	
	static {
		normalizedWeights = new double[lossTable.length];
	}
	
	public SignalEstimator(WifiNetwork net) {
		if (!tableReady) {
			computeZeroIndex();
			tableReady = true;
			computeWeights();
		}
		network = net;
		// Both arrays take their length from channelCount. lastUpdated starts at construction
		// time, so the first sample's blend weight depends on how long ago the estimator was made.
		rssiEstimates = new double[network.channelCount];
		lastUpdated = new long[network.channelCount];
		for (int i = 0; i < network.channelCount; i++) {
			rssiEstimates[i] = -100.0;
			lastUpdated[i] = System.currentTimeMillis();
		}
		receivedCount = 0;
	}
	
	public static String formatDb(double value) {
		DecimalFormat nf = new DecimalFormat("#.#");
		// Zero prints as an empty string; other values keep at most one decimal, so -63.47 gives
		// "-63.5" and -70.0 gives "-70".
		return value == 0 ? "" : (nf.format(value) + "");
	}
	
	// share of each row's linear power held by its peak column and the neighbouring ones
	public void computeWeights() {
		for (int i = 0; i < lossTable.length; i++) {
			double lossSum = 0;
			double lossMax = -Double.MAX_VALUE;
			int rowMax = 0;
			for (int j = 0; j < 7; j++) {
				lossSum += Math.pow(10.0, lossTable[i][j] / 10.0);
				// Using >= lets a later column win a tie, so the peak index is the last column
				// holding the row's maximum.
				if (lossTable[i][j] >= lossMax) {
					lossMax = lossTable[i][j];
					rowMax = j;
				}
			}
			
			double rowSum = 0;
			// Only the peak and its existing neighbours are summed: two values at an edge column,
			// three otherwise. Row 6 peaks at column 0 (value 0), giving 1 + 10^(-0.288) ≈ 1.515
			// against a row total of about 1.615, so its weight is about 0.94.
			if (rowMax == 0) {
				rowSum = Math.pow(10.0, lossTable[i][rowMax] / 10.0) + Math.pow(10.0, lossTable[i][rowMax + 1] / 10.0);
			} else if (rowMax == 6) {
				rowSum = Math.pow(10.0, lossTable[i][rowMax] / 10.0) + Math.pow(10.0, lossTable[i][rowMax - 1] / 10.0);
			} else {
				rowSum = Math.pow(10.0, lossTable[i][rowMax - 1] / 10.0) + Math.pow(10.0, lossTable[i][rowMax] / 10.0) + Math.pow(10.0, lossTable[i][rowMax + 1] / 10.0);
			}
			normalizedWeights[i] = rowSum / lossSum;
		}
	}
	
	public boolean addSample(double level, String channel) {
		// Only one- or two-character channel strings are parsed; longer or non-numeric text
		// returns false without touching any state.
		if (channel.length() > 2) return false;
		int ch;
		try {
			ch = Integer.valueOf(channel);
		} catch (NumberFormatException ex) {
			return false;
		}
		// Channels are numbered from 1, so "1" maps to slot 0, and anything below 1 or past
		// channelCount is rejected.
		ch--;
		if (ch < 0 || ch >= network.channelCount) return false;
		long now = System.currentTimeMillis();
		// blend weight grows with the time since the last update, capped at 1
		double alpha = (now - lastUpdated[ch]) / 2000.0;
		alpha = alpha > 1 ? 1 : alpha;
		// Example: 500 ms since the last update gives alpha 0.25, so a -60 reading over a -100
		// estimate yields -90. After 2000 ms or more, the reading replaces the estimate outright.
		rssiEstimates[ch] = (alpha * level) + ((1 - alpha) * rssiEstimates[ch]);
		lastUpdated[ch] = now;
		// Each call adds the blended estimate's linear power, e.g. 10^(-90/10) = 1e-9 for -90, so
		// the total grows with every sample until reset.
		totalPower += Math.pow(10.0, rssiEstimates[ch] / 10.0);
		receivedCount++;
		
		// The test is equality, so complete is set when the count reaches channelCount and stays
		// true until reset.
		if (receivedCount == network.channelCount) {
			complete = true;
			if (network.band == 2) {
			}
		}
		return true;
	}
	
	public String getMac() {
		return network.macAddress;
	}
	
	/**
	 * Clears counters and flags and leaves active false, but keeps rssiEstimates and lastUpdated,
	 * so the next samples blend with the previous estimates.
	 */
	public void reset() {
		receivedCount = 0;
		totalPower = 0;
		offset = 0;
		active = false;
		stale = false;
		complete = false;
	}
	
	/**
	 * Later matching rows overwrite earlier ones; a column with no zero keeps its previous entry.
	 */
	public void computeZeroIndex() {
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < lossTable.length; j++) {
				if (lossTable[j][i] == 0) {
					zeroRowIndex[i] = j;
				}
			}
		}
	}
	
	@Override
	public String toString() {
		String result = new String();
		DecimalFormat nf = new DecimalFormat("00");
		result += "MAC: " + network.macAddress + "\n";
		result += "Power: " + formatDb(totalPower) + "\n";
		for (int i = 0; i < network.channelCount; i++) {
			result += (nf.format(i + 1) + ": " + formatDb(rssiEstimates[i]) + "\n");
		}
		result += "Theta: " + Double.toString(theta) + "";
		result += "" + Double.toString(phi) + "";
		return result;
	}
}
