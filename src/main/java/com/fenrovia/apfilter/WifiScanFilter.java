/*
 * Filters Android scan results in two independent steps and can sort them by signal strength.
 * filterVendors drops results with an empty SSID or one holding XML-special characters, and those
 * whose vendor name, looked up in a VendorDatabase, contains any word in vendorNames. applyRules
 * keeps results matched by at least one include rule, then removes those matched by any exclude
 * rule. Rules accumulate through addRule, which ApListXml.parseXml calls for each ap it reads, and
 * location keeps that list's location attribute.
 */
package com.fenrovia.apfilter;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiScanFilter {
	List<FilterRule> rules = new ArrayList<FilterRule>();
	String location; //location attribute of the loaded AP list

	public static List<ScanResult> sortByLevel(List<ScanResult> source) {
		// Sorts a copy, so the caller's list keeps its original order.
		ArrayList<ScanResult> sorted=new ArrayList<ScanResult>(source);
		Collections.sort(sorted, levelComparator);
		return sorted;
	}
	public WifiScanFilter addRule(long bssid, String ssid, String bssidPrefix, int mode) {
		rules.add(new FilterRule(bssid, ssid, bssidPrefix, mode));
		// Returns this so calls can be chained.
		return this;
	}

	//strongest signal first
	static Comparator<ScanResult> levelComparator = new Comparator<ScanResult>() {
		public int compareLevels(ScanResult a, ScanResult b) {
			// Levels are negative dBm values, so comparing -45 with -80 gives -80-(-45) = -35 and
			// the stronger -45 sorts first.
			return b.level - a.level;
		}

		public int compare(ScanResult a, ScanResult b) {
			return compareLevels(a,b);
		}
	};

	/**
	 * These are matched as substrings of the lowercased vendor name, so each entry must itself be
	 * lowercase to match.
	 */
	static String []vendorNames=new String[]{
		"apple",
		"samsung",
		"htc",
		"acer",
		"sony",
		"motorola",
		"nokia",
		"lg electronic",
		"huawei",

		"qisda",
		"murata",
		"broadcom",
		"qualcomm",
		"atheros",
		"mediatek",
		"marvell"
	};

	/**
	 * A null source yields an empty list; database is queried for every result that passes the
	 * SSID check.
	 */
	public List<ScanResult> filterVendors(List<ScanResult> source, VendorDatabase database) {
		List<ScanResult> filtered=new ArrayList<ScanResult>();
		if(source!=null) {
			for(ScanResult result: source) {
				//Filter hidden SSID and SSID containing &, <, >, ", '
				if(result.SSID.contains("&") || result.SSID.contains("<") || result.SSID.contains(">") ||
					result.SSID.contains("\"") || result.SSID.contains("'") || result.SSID.equals(""))
					continue;
			    boolean showAp=true;
			    String vendor = database.vendorOf(result.BSSID);

			    for(String vendorString: vendorNames) {
			    	// Because this is substring matching, any vendor name containing a listed word
			    	// is dropped.
			    	if(vendor.toLowerCase().contains(vendorString)) {
			    		showAp = false;
			    		break;
			    	}
			    }

			    if(!showAp)
			    	continue;
			    filtered.add(result);
			}
		}
		return filtered;
	}

	public List<ScanResult> applyRules(List<ScanResult> source) {
		List<ScanResult> filtered=new ArrayList<ScanResult>();

		//first pass: keep candidates matching an include rule
		for(ScanResult candidate: source) {
			ruleLoop: for(FilterRule rule: rules) {
				if(rule.mode==FilterRule.MODE_INCLUDE) {
					boolean matchSsid = false;
					boolean matchBssid = false;
					boolean matchPrefix = false;
					// A null ssid, a zero bssid or a null prefix acts as a wildcard, so a rule
					// with all three matches every candidate.
					if(rule.ssid==null)
						matchSsid = true;
					else
						if(candidate.SSID.equals(rule.ssid))
							matchSsid = true;

					if(rule.bssid==0)
						matchBssid = true;
					else
						if(rule.bssid==ApRecorder.macToLong(candidate.BSSID))
							matchBssid = true;

					if(rule.bssidPrefix==null)
						matchPrefix = true;
					else {
						// The first eight characters are three hex pairs with their colons, so the
						// prefix must use the same separators and letter case to match.
						String OUI=candidate.BSSID.substring(0, 8);
						if(OUI.equals(rule.bssidPrefix)) {
							matchPrefix = true;
						}
					}

					//all conditions of the rule must match
					if(matchSsid && matchBssid && matchPrefix) {
						filtered.add(candidate);
						break ruleLoop;
					}
				}
			}
		}

		//copy candidate list to temp
		List<ScanResult> candidates=new ArrayList<ScanResult>();
		for(ScanResult result: filtered)
			candidates.add(result);

		//second pass check if candidates match exclude rules
		for(ScanResult candidate: candidates) {
			// Exclude rules override include rules, since they run on the result of the first
			// pass.
			ruleLoop: for(FilterRule rule: rules) {
				if(rule.mode==FilterRule.MODE_EXCLUDE) {
					boolean matchSsid = false;
					boolean matchBssid = false;
					boolean matchPrefix = false;
					if(rule.ssid==null)
						matchSsid = true;
					else
						if(candidate.SSID.equals(rule.ssid)) matchSsid = true;

					if(rule.bssid==0)
						matchBssid = true;
					else
						if(rule.bssid==ApRecorder.macToLong(candidate.BSSID))
							matchBssid = true;

					if(rule.bssidPrefix==null)
						matchPrefix = true;
					else {
						String OUI=candidate.BSSID.substring(0, 8);
						if(OUI.equals(rule.bssidPrefix)) {
							matchPrefix = true;
						}
					}

					//all conditions of the rule must match
					if(matchSsid && matchBssid && matchPrefix) {
						// remove drops the first element equal to the candidate.
						filtered.remove(candidate);
						break ruleLoop;
					}
				}
			}
		}
		return filtered;
	}

	public class FilterRule {
		/**
		 * applyRules acts only on rules whose mode equals one of these two values; a rule with any
		 * other mode is ignored by both passes.
		 */
		final static int MODE_EXCLUDE=0;
		final static int MODE_INCLUDE=1;
		private final  long   bssid;      //0 matches all
		private final String ssid;        //null matches all
		private final String bssidPrefix; //8 chars, null matches all
		private final int    mode;

		FilterRule(long bssid, String ssid, String bssidPrefix, int mode) {
			this.ssid=ssid;
			this.bssid=bssid;
			this.bssidPrefix=bssidPrefix;
			this.mode=mode;
		}
	}
}
