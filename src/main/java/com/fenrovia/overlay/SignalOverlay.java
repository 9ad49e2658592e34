/*
 * Builds map overlay data for one fingerprint that shows how strongly another floor competes with
 * the given floor. The constructor scores the fingerprint's beacons per floor index with
 * RoomLocator.computeScores and finds the two highest scores. It then sets rivalFloor and a
 * strengthLevel of 1, 0.6 or 0.3 from the gap between them, or leaves strengthLevel at 0 when
 * there is no close contender. getCircle and getLabel turn that into a red circle whose opacity
 * rises with strengthLevel and a label showing the rival floor's category; both return null when
 * strengthLevel is 0. The four paints are static, created on first construction and shared by
 * every instance.
 */
package com.fenrovia.overlay;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Join;
import android.util.SparseArray;

import com.fenrovia.engine.Fingerprint;
import com.fenrovia.engine.FloorMap;
import com.fenrovia.engine.Navigator;
import com.fenrovia.engine.RoomLocator;
import com.fenrovia.engine.Beacon;
import com.fenrovia.engine.SmoothedValue;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.CircleOverlay;
import com.fenrovia.engine.overlay.ClusterOverlay;

import java.util.ArrayList;
import java.util.List;

public class SignalOverlay {

	double strengthLevel;
	FloorMap floor;
	FloorMap rivalFloor;
	GeoPoint location;

	static boolean initialized = false;
	private static Paint fillPaint, strokePaint, textPaint, textOutlinePaint;

	public SignalOverlay(Navigator current, Fingerprint fp, FloorMap floor) {

		initPaints();

		location = new GeoPoint(fp.y, fp.x);
		this.floor = floor;

		// Scores are keyed by floor index.
		SparseArray<Double> scores = RoomLocator.computeScores(current,
				buildSignals(fp));

		// Pick the best and the second best scoring floor
		double maxSignal = -100000;
		// -100000 is a floor that any real score beats, and Integer.MAX_VALUE marks a floor that
		// has not been found. For example, scores {1:50, 2:80, 3:70} end with best floor 2 (80)
		// and second floor 3 (70).
		double secondMax = -100000;
		int bestFloorIndex = Integer.MAX_VALUE;
		int secondFloorIndex = Integer.MAX_VALUE;
		for (int i = 0; i < scores.size(); i++) {
			if (scores.valueAt(i) > maxSignal) {
				// the former best becomes the runner-up
				secondFloorIndex = bestFloorIndex;
				secondMax = maxSignal;
				bestFloorIndex = scores.keyAt(i);
				maxSignal = scores.valueAt(i);
			} else if (scores.valueAt(i) > secondMax) {
				secondFloorIndex = scores.keyAt(i);
				secondMax = scores.valueAt(i);
			}
		}

		// No overlay when fewer than two floors scored, or when the given floor leads by more than
		// 30.
		if (bestFloorIndex == Integer.MAX_VALUE || secondFloorIndex == Integer.MAX_VALUE
				|| (bestFloorIndex == floor.index && maxSignal - secondMax > 30)) {
			strengthLevel = 0;
			rivalFloor = null;
		} else {

			// The rival is the other floor among the top two when the given floor leads; otherwise
			// it is the best-scoring floor, even if the given floor is not second.
			if (bestFloorIndex == floor.index) {
				for (FloorMap m : current.floors) {
					if (m.index == secondFloorIndex) {
						rivalFloor = m;
						break;
					}
				}
			} else {
				for (FloorMap m : current.floors) {
					if (m.index == bestFloorIndex) {
						rivalFloor = m;
						break;
					}
				}
			}

			// The gap sets the level: below 100 gives 1, below 200 gives 0.6 and below 300 gives
			// 0.3, e.g. a gap of 150 gives 0.6. A gap of 300 or more leaves the field at 0.
			if (maxSignal - secondMax < 100) {
				strengthLevel = 1;
			} else if (maxSignal - secondMax < 200) {
				strengthLevel = 0.6;
			} else if (maxSignal - secondMax < 300) {
				strengthLevel = 0.3;
			}
		}
	}

	/**
	 * beacons and beaconStrengths are read as parallel lists by index, so beaconStrengths needs at
	 * least as many items as beacons. Each SmoothedValue gets its strength as target and is
	 * updated once before scoring.
	 */
	private List<SmoothedValue> buildSignals(Fingerprint fp) {
		List<SmoothedValue> smoothedSignals = new ArrayList<>();

		for (int i = 0; i < fp.beacons.size(); i++) {

			Beacon sig = new Beacon();
			sig.ssid = fp.beacons.get(i).ssid;
			sig.mac = fp.beacons.get(i).mac;
			sig.rssi = fp.beaconStrengths.get(i);

			SmoothedValue e = new SmoothedValue(sig);
			e.setTarget(fp.beaconStrengths.get(i));
			e.update();
			smoothedSignals.add(e);
		}
		return smoothedSignals;
	}

	static void initPaints() {

		// The static flag makes later constructions reuse the paints.
		if (initialized) {
			return;
		}

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAlpha(20);
		fillPaint.setColor(Color.RED);
		fillPaint.setStrokeWidth(5f);
		fillPaint.setStrokeJoin(Join.ROUND);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.GREEN);
		strokePaint.setAlpha(10);
		strokePaint.setStrokeWidth(5f);
		strokePaint.setStrokeJoin(Join.ROUND);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(26f);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setAlpha(255);
		textPaint.setStrokeWidth(1f);

		textOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textOutlinePaint.setColor(Color.WHITE);
		textOutlinePaint.setTextSize(26f);
		textOutlinePaint.setTextAlign(Align.CENTER);
		textOutlinePaint.setStyle(Paint.Style.STROKE);
		textOutlinePaint.setAlpha(255);
		textOutlinePaint.setStrokeWidth(5f);

		initialized = true;
	}

	private float radius() {
		return 2f;
	}

	public CircleOverlay getCircle() {

		if (strengthLevel == 0) {
			return null;
		} else {

			// Copies the shared fill paint so the static one is not changed; alpha is set after
			// color because Paint.setColor also replaces the alpha.
			Paint pi = new Paint(fillPaint);
			// Levels 0.3, 0.6 and 1 map to alpha 50, 100 and 150.
			if (strengthLevel <= 0.3) {
				pi.setColor(Color.RED);
				pi.setAlpha(50);
			} else if (strengthLevel <= 0.6) {
				pi.setColor(Color.RED);
				pi.setAlpha(100);
			} else if (strengthLevel <= 1.0) {
				pi.setColor(Color.RED);
				pi.setAlpha(150);
			} 

			CircleOverlay o = new CircleOverlay(location, radius(), pi,
					strokePaint);
			return o;
		}
	}

	public ClusterOverlay getLabel() {
		if (strengthLevel == 0) {
			return null;
		} else {
			// strengthLevel is nonzero only after the rival branch ran, which is where rivalFloor
			// is looked up.
			return new ClusterOverlay(location, rivalFloor.category,
					textPaint, textOutlinePaint);
		}
	}

}
