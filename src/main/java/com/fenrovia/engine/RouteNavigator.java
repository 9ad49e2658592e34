/*
 * Drives indoor route guidance as an Android Handler. While running, a message loop calls
 * updateRoute about every 100 ms. Each call asks MapEngine for a path, either from the live
 * position (when startPoint is the currentLocation sentinel) or between two fixed Stations. In
 * live mode it compares the engine's deviation with distance limits and re-plans when a limit is
 * exceeded, while updateStatus writes the stair, escalator or elevator transition state into the
 * engine. Each found path becomes RouteStep prompts through buildSteps and is reported through
 * RouteListener; at most every 250 ms it is simplified, rounded at corners by smoothPath, split
 * into per-floor segments and redrawn only if those segments changed. setStartPoint and
 * setTargetPoint must precede start(), and stop() clears the route, markers and overlay.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fenrovia.engine.MapEngine.RoutePoint;
import com.fenrovia.engine.MapEngine.RouteResult;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.Projection;
import com.fenrovia.engine.overlay.ArrowLayer;
import com.fenrovia.engine.overlay.GeoPath;
import com.fenrovia.engine.overlay.OverlayContainer;
import com.fenrovia.engine.overlay.PolylineLayer;
import com.fenrovia.engine.overlay.ScreenScale;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 路线导航器 - 管理导航路线、起终点设置、导航启停、转弯提示等。
 *
 * 使用方式：
 * 1. 设置起点和终点（setStartPoint / setTargetPoint）
 * 2. 启动导航（start()）
 * 3. 每 100ms 自动更新路线、寻路、绘制指引线
 * 4. 通过 RouteListener 接口获取转弯步骤和距离信息
 *
 * 核心流程（updateRoute）：
 *   起点=当前位置 → 检查是否到达 → 检查偏离程度(deviation) → 必要时重新规划路线
 *   起点=固定点   → 直接全路线寻路
 */
public class RouteNavigator extends Handler {

    /**
     * Static, so one value is shared by every navigator. isSameRequest compares it with
     * lastGeneration, so changing it makes the fixed-endpoint mode plan again even when start,
     * target and browsed floor are unchanged.
     */
    static int generation = 0;                 // 寻路请求代号，变化时视为新请求

    /**
     * Only read when drawing the dashed link from the live position to the route start; that link
     * is drawn only while this is false.
     */
    boolean autoRefresh = true;

    double nearDistance = 5d;                 // 当前位置在建筑内时允许的偏离距离，超过此距离才重算
    double farDistance = 15d;                 // 当前位置不在建筑内时允许的偏离距离

    /**
     * Sentinel compared by identity (==) in updateRoute, start and setStartPoint. Passing this
     * exact object as the start selects live tracking from the engine's position, and its own
     * coordinates are not read here.
     */
    public static Station currentLocation = new Station(); // 代表"当前位置"的特殊 Station 对象

    boolean running = false;                  // 导航是否正在运行
    /**
     * start() adds this to the map's overlays only if it is absent, and stop() removes it. Its
     * items are rebuilt wholesale on each redraw of a changed route.
     */
    OverlayContainer overlay = new OverlayContainer(); // 路线绘制 Overlay

    Paint routePaint = new Paint();           // 已走路径画笔（灰色）
    Paint borderPaint = new Paint();           // 路线主线画笔（蓝色）
    Paint dashPaint = new Paint();             // 虚线画笔（当前位置到路线起点）
    Paint fillPaint = new Paint();
    Paint highlightPaint = new Paint();        // 路线白边画笔

    Drawable startIcon = null;                 // 起点图标
    Drawable targetIcon = null;                // 终点图标

    Station targetPoint = null;                // 终点 Station
    Station startPoint = null;                 // 起点 Station

    private int baseColor;                     // 导航箭头颜色
    MapEngine engine;                          // 路径规划引擎引用
    SailsMapView mapView;                      // 地图视图引用
    int currentState = 0;                      // 寻路结果的长度值（0=无路线）
    int remainingDistance = -1;                // 距离下一步骤的剩余距离
    List<RoutePoint> route = null;             // 当前导航路线点列表
    /**
     * Kept while fullRouteSet is true and passed as the base to both replan calls. It is cleared
     * by setStartPoint and setTargetPoint, and taken from the next found path after a deviation
     * replan.
     */
    List<RoutePoint> fullRoute = null;         // 完整路线（从原始起点到终点）
    List<RoutePoint> displayRoute = null;      // 平滑后的绘制路线
    boolean started = false;                   // 是否已触发出发回调
    boolean arrived = false;                   // 是否已触发到达回调
    /**
     * Segments from the last redraw. updateRoute compares new segments with these point by point
     * to decide whether to rebuild the overlay, and getAllPoints flattens them.
     */
    List<List<GeoPoint>> pathSegments = new ArrayList<>(); // 路径分段
    /**
     * Null until the first found path. buildSteps then either assigns a new list or keeps the old
     * one, and updateRoute indexes it in the nearest-step search.
     */
    List<RouteStep> steps = null;              // 转弯步骤列表

    // ═══════════════════════════════════════
    //  事件监听器接口
    // ═══════════════════════════════════════

    public interface RouteListener {
        void onRouteStart();                    // 首次得到路线
        void onArrive();                       // 路线绘制完成（延迟通知）
        void onRouteReset();                   // 路线重算
        void onRouteLost();                    // 路线丢失
        void onStateChanged(int state);        // 路线状态变化
        void onStepsUpdated(List<RouteStep> steps, int currentStep);  // 步骤列表更新
        void onDistanceToStep(int distance, int stepType);            // 距下一步骤的距离
        /**
         * Sent once, when live tracking finds the position inside the target on the target's zone,
         * just before stop() clears the route.
         */
        void onTargetChanged(Station target);  // 到达终点
    }

    /**
     * Optional. Every callback is guarded by a null check, so without a listener the route is
     * still planned and drawn.
     */
    RouteListener listener = null;

    // ═══════════════════════════════════════
    //  路线状态标志
    // ═══════════════════════════════════════

    private boolean hasRoute = false;
    /**
     * While this is false, the next found path becomes route; start() clears it.
     */
    private boolean routeSet = false;     // 是否已设置过 route
    /**
     * Cleared by start, by the setters and by each deviation replan, so the next found path
     * becomes fullRoute, which later replans build on.
     */
    private boolean fullRouteSet = false; // 是否已设置过 fullRoute

    // ═══════════════════════════════════════
    //  其他成员
    // ═══════════════════════════════════════

    private ArrayList<List<GeoPoint>> segmentLists = new ArrayList<>();
    /**
     * Holds result.timeCost from the last live-tracking plan. It stays at Integer.MAX_VALUE until
     * such a plan has run, and the fixed-endpoint mode never changes it.
     */
    private int remainingSteps = Integer.MAX_VALUE;
    /**
     * Time of the last drawing pass; updateRoute redraws only when 250 ms have passed since it.
     */
    private long lastUpdateTime = 0;
    /**
     * Set when the last replan's timeCost is below 6. While set, replanning uses replanRoute, the
     * deviation limit becomes 12, the small-deviation building check is skipped and updateStatus
     * derives the floor transition.
     */
    private boolean nearTransfer = false;   // 是否接近换乘节点
    /**
     * Refreshed on every near-transfer tick. updateStatus clears the engine's transition state
     * once 2000 ms have passed since this time.
     */
    private long lastTransferTime = 0;
    private int bgColor;
    /**
     * handleMessage skips updateRoute once this reference is cleared, but the loop keeps
     * rescheduling.
     */
    WeakReference<Context> contextRef;
    Context context;

    /**
     * 构造函数
     * @param view 地图视图
     */
    RouteNavigator(SailsMapView view) {
        this.engine = view.sailsEngine;
        this.mapView = view;
        this.contextRef = new WeakReference<>(engine.getContext());
        this.context = engine.getContext();
        // initPaints runs first and replaces routePaint with a grey copy of the blue border paint;
        // initMarkerPaint then sets up the white edge paint.
        initPaints();
        initMarkerPaint();
    }

    // ═══════════════════════════════════════
    //  路径平滑算法
    // ═══════════════════════════════════════

    /**
     * 计算两点间几何距离
     */
    private double distance(double x1, double y1, double x2, double y2) {
        // Plain Euclidean distance; smoothPath applies it to zoom-22 pixel coordinates.
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * 简化路线点列表，去除同楼层内近似共线的冗余点，楼层切换处前后两点都保留
     * 同一楼层内方向基本一致（cos 相似度 >= 0.993）的中间点被省略
     */
    private List<RoutePoint> simplify(List<RoutePoint> route) {
        // Expects at least one point, because route.get(0) is read unconditionally; a single-point
        // route yields just that point.
        List<RoutePoint> simplifyRoute = new ArrayList<>();
        RoutePoint lastPoint = route.get(0);
        // MAX_VALUE marks "no heading yet" and forces the next same-floor step to keep its
        // predecessor.
        double last_angle = Double.MAX_VALUE;

        for (int i = 1; i < route.size(); i++) {
            RoutePoint curPoint = route.get(i);
            // Both ends of a floor change are kept and the heading is reset, so simplification
            // restarts on the new floor; the new floor's first point is added once, as lastPoint
            // on the next step or as the route's last point.
            if (lastPoint.floorId != curPoint.floorId) {
                // 楼层变化点直接保留（楼层切换处不简化）
                simplifyRoute.add(lastPoint);
                last_angle = Double.MAX_VALUE;
                lastPoint = curPoint;
                continue;
            }
            // Heading is taken in raw degree space (atan2 of the latitude and longitude
            // differences), not in projected pixels. It is compared with the heading stored when a
            // point was last kept, so a slow curve is cut once its total turn exceeds about 7
            // degrees (cos 0.993).
            double cur_angle = Math.atan2(curPoint.lat - lastPoint.lat, curPoint.lon - lastPoint.lon);

            // Trace for straight points A, B, C, D on one floor: i=1 keeps A (no heading yet); i=2
            // skips B, since cos 0 = 1; i=3 keeps C, because D is the last point; D is appended
            // after the loop, giving A, C, D. For A, B on F1 and C on F2 the result is A, B, C.
            if (i + 1 == route.size()
                    || curPoint.floorId != route.get(i + 1 == route.size() ? i : i + 1).floorId
                    || last_angle == Double.MAX_VALUE
                    || Math.cos(last_angle - cur_angle) < 0.993) {
                // 角度变化大于 ~7 度，或当前楼层与下一楼层不同，保留该点
                simplifyRoute.add(lastPoint);
                last_angle = cur_angle;
            }
            lastPoint = curPoint;
        }

        // The final point is added here because the loop only adds the point before the current
        // one.
        simplifyRoute.add(route.get(route.size() - 1));
        return simplifyRoute;
    }

    /**
     * 平滑路径：在路径折角处插入圆弧过渡点，使拐弯成圆角
     *
     * 算法：对连续三个点 A-B-C，如果 B 处夹角的 |cos| 不大于 0.9，
     * 则在 B-A 和 B-C 上各距 B 取一段距离 r 作为切点，
     * 在两切点之间生成圆弧插值点替代尖锐拐角。
     *
     * @param route  原始路线
     * @param radius 圆角半径（zoom 22 平面坐标）
     */
    List<RoutePoint> smoothPath(List<RoutePoint> route, double radius) {
        // Routes of zero or one point are returned as the same list object; longer routes yield a
        // new list.
        if (route.size() < 2) return route;
        // Smoothing works on the simplified corners, so arcs span real turns rather than
        // near-collinear intermediate points.
        List<RoutePoint> cr = simplify(route);
        route = new ArrayList<>();
        route.add(cr.get(0));

        // Each interior corner cr[i+1] is replaced either by itself or by its arc points; the
        // first and last points are added outside the loop.
        for (int i = 0; i < cr.size() - 2; i++) {
            RoutePoint preRoutePoint = cr.get(i);
            RoutePoint routePoint = cr.get(i + 1);
            RoutePoint nextRoutePoint = cr.get(i + 2);

            // 跨楼层的折点不做平滑
            if (preRoutePoint.floorId != routePoint.floorId
                    || routePoint.floorId != nextRoutePoint.floorId) {
                route.add(routePoint);
                continue;
            }
            // 投影到平面坐标（zoom 22）
            double p1x = Projection.longitudeToPixelX(preRoutePoint.lon, 22);
            double p1y = Projection.latitudeToPixelY(preRoutePoint.lat, 22);
            double p2x = Projection.longitudeToPixelX(routePoint.lon, 22);
            double p2y = Projection.latitudeToPixelY(routePoint.lat, 22);
            double p3x = Projection.longitudeToPixelX(nextRoutePoint.lon, 22);
            double p3y = Projection.latitudeToPixelY(nextRoutePoint.lat, 22);

            double a = distance(p1x, p1y, p2x, p2y);
            double b = distance(p3x, p3y, p2x, p2y);
            double c = distance(p1x, p1y, p3x, p3y);
            // The law of cosines gives the cosine of the angle at B. An absolute value above 0.9
            // keeps the point both for turns within about 26 degrees of straight and for sharp
            // reversals. If a or b is zero the ratio is not a number and the test fails; the axis
            // check below then keeps the point, because two coordinates coincide.
            if (Math.abs((a * a + b * b - c * c) / (2 * a * b)) > 0.9) {
                route.add(routePoint); // 近似共线点不做平滑
                continue;
            }
            // A leg along an axis has no finite slope for the line maths below: the corner is kept.
            if (p1x == p2x || p1y == p2y || p3x == p2x || p3y == p2y) {
                route.add(routePoint);
                continue;
            }
            // The cut distance is capped at each leg's length divided by 2.1, so tangent points
            // stay in the half of each leg nearest B and arcs at neighbouring corners cannot
            // overlap. Example: radius 50 with a = 63 and b = 200 gives r = 30.
            double r = radius;
            if (r > a / 2.1) { r = a / 2.1; }
            if (r > b / 2.1) { r = b / 2.1; }
            // Below 5 pixels the arc collapses to its two tangent points, cutting the corner with
            // a single straight chord.
            boolean useSamePoint = r < 5d;
            // Each call returns the tangent point at distance r from B on that leg, plus the line
            // through it perpendicular to the leg.
            double[] l1 = perpendicularLine(new double[]{p1x, p1y}, new double[]{p2x, p2y}, r);
            double[] l2 = perpendicularLine(new double[]{p3x, p3y}, new double[]{p2x, p2y}, r);
            // Intersecting the two perpendiculars gives the arc centre: x = (b2 - b1) / (k1 - k2),
            // then y from the first line. Equal cut distances on both legs place the centre
            // equally far from both tangent points.
            double p2x0 = (l2[3] - l1[3]) / (l1[2] - l2[2]);
            double p2y0 = p2x0 * l1[2] + l1[3];
            double[] ox = new double[]{p2x0, p2y0};
            // The four-element line arrays are passed as the arc ends; arcPoints reads only their
            // first two entries.
            List<double[]> arcPoints = arcPoints(l1, l2, ox, 5, useSamePoint);
            for (double[] point : arcPoints) {
                double nx = Projection.pixelXToLongitude(point[0], 22);
                double ny = Projection.pixelYToLatitude(point[1], 22);
                RoutePoint routePoint1 = new RoutePoint(nx, ny);
                // Arc points take the floor of the corner's predecessor. This equals the corner's
                // own floor, since corners with mixed floors were skipped above.
                routePoint1.floorName = preRoutePoint.floorName;
                routePoint1.floorLabel = preRoutePoint.floorLabel;
                routePoint1.floorId = preRoutePoint.floorId;
                route.add(routePoint1);
            }
        }
        route.add(cr.get(cr.size() - 1));
        return route;
    }

    /**
     * 生成圆弧上等间距插值点
     */
    private List<double[]> arcPoints(double[] start, double[] end, double[] ox, int count, boolean sameSide) {
        List<double[]> arcPoints = new ArrayList<>();
        // When sameSide is set or two or fewer points are requested, only the two tangent points
        // are returned, forming a straight chord.
        if (sameSide || count <= 2) {
            arcPoints.add(start);
            arcPoints.add(end);
        } else {
            // The radius is measured to the start point; with tangent points from smoothPath, the
            // end lies at the same distance.
            double r = distance(ox[0], ox[1], start[0], start[1]);
            // 起始角和结束角
            double startAngle = Math.atan2((start[1] - ox[1]), (start[0] - ox[0]));
            double endAngle = Math.atan2((end[1] - ox[1]), (end[0] - ox[0]));
            double dangle = startAngle - endAngle;
            // 规范化到 [-π, π]
            if (dangle < -Math.PI) dangle += 2 * Math.PI;
            if (dangle > Math.PI) dangle -= 2 * Math.PI;
            // 取反作为插值方向
            dangle = -dangle;
            // Copies are added, so this branch does not return the caller's arrays. A count of 5
            // yields 6 points: start, four inner points, end.
            arcPoints.add(new double[]{start[0], start[1]});
            for (int i = 1; i < count; i++) {
                arcPoints.add(new double[]{
                        ox[0] + Math.cos(startAngle + i * dangle / count) * r,
                        ox[1] + Math.sin(startAngle + i * dangle / count) * r
                });
            }
            arcPoints.add(new double[]{end[0], end[1]});
        }
        return arcPoints;
    }

    // ═══════════════════════════════════════
    //  导航步骤构建
    // ═══════════════════════════════════════

    /**
     * 根据路线构建导航步骤列表
     * 识别楼层切换点（电梯、楼梯、扶梯），生成提示步骤
     *
     * @param route       路线点列表
     * @param overwriteSteps 是否覆盖已有步骤
     */
    private void buildSteps(List<RoutePoint> route, boolean overwriteSteps) {
        // Expects a non-empty route, because the arrival step reads the last point after the loop.
        List<RouteStep> tmp_steps = new ArrayList<>();
        if (route == null) return;
        RouteStep lastStep = null;
        Station transfer = null;
        // The index is kept by hand so each point can look at its successor; the last point is
        // left for the arrival step.
        int i = -1;
        for (RoutePoint point : route) {
            i++;
            if (i == route.size() - 1) {
                break; // 终点在循环后单独生成步骤
            }
            RoutePoint next = route.get(i + 1);
            // Any same-floor pair, non-transfer building, missing building or unsupported category
            // resets lastStep and transfer. Elevator merging therefore only links floor changes
            // that follow one another directly.
            if (point.floorId != next.floorId) {
                // 楼层变化：判断是哪种换乘方式
                if (point.building != null && next.building != null) {
                    if (point.building.status != null && next.building.status != null
                            && point.building.status.equals("transfer") && next.building.status.equals("transfer")) {
                        if (point.building.category == null || next.building.category == null) {
                            lastStep = null; transfer = null; continue;
                        }
                        // 仅在电梯/楼梯/扶梯换乘处生成步骤
                        if (!point.building.category.equals("escalator")
                                && !point.building.category.equals("stair")
                                && !point.building.category.equals("elevator")) {
                            lastStep = null; transfer = null; continue;
                        }
                        if (!next.building.category.equals("escalator")
                                && !next.building.category.equals("stair")
                                && !next.building.category.equals("elevator")) {
                            lastStep = null; transfer = null; continue;
                        }
                        int direction = 0;
                        int stepType = 0;
                        String destination = next.building.getZoneName();
                        if (next.floorId > point.floorId) direction = 1;      // 上楼
                        else if (next.floorId < point.floorId) direction = 2; // 下楼
                        // The step type follows the departing point's facility: 6 for escalator, 5
                        // for stair, 7 for elevator; the arrival step uses 8.
                        if (point.building.category.equals("escalator")) stepType = 6;
                        else if (point.building.category.equals("stair")) stepType = 5;
                        else if (point.building.category.equals("elevator")) stepType = 7;
                        RouteStep step = new RouteStep(point, stepType, direction, destination);
                        // Only elevators are remembered in transfer, so only they merge. When a
                        // later change goes through the same category and its threshold is listed
                        // in the remembered Station's indices, the earlier step's label is updated
                        // and the step is moved to the end instead of a new step being added.
                        if (transfer != null && transfer.category.equals(point.building.category)) {
                            // 同一换乘设施的多层，仅替换前一步骤的标签
                            boolean exist = false;
                            for (int level : transfer.indices) {
                                if (level == point.building.threshold) {
                                    lastStep.label = step.label;
                                    tmp_steps.remove(lastStep);
                                    tmp_steps.add(lastStep);
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) tmp_steps.add(step);
                        } else {
                            tmp_steps.add(step);
                        }
                        // 电梯记录设施，并保留首个电梯步骤供后续合并
                        if (point.building.category.equals("elevator")) {
                            // Once an elevator step is remembered, lastStep stays at that first
                            // step, so further merges keep updating it.
                            if (lastStep != null || transfer != null) step = lastStep;
                            transfer = point.building;
                        } else {
                            transfer = null;
                            // Stairs and escalators remember nothing, so each of their floor
                            // changes adds its own step.
                            step = null;
                        }
                        lastStep = step;
                    } else {
                        lastStep = null; transfer = null;
                    }
                } else {
                    lastStep = null; transfer = null;
                }
            } else {
                lastStep = null; transfer = null;
            }
        }
        // 终点步骤
        RoutePoint last = route.get(route.size() - 1);
        // Arrival step: type 8, direction 3, labelled with the last point's building display name,
        // or an empty string when there is no building.
        RouteStep arrivalStep = new RouteStep(last, 8, 3,
                last.building == null ? "" : last.building.getDisplayName());
        tmp_steps.add(arrivalStep);

        // On the first build the new list is always taken, because it holds at least the arrival
        // step.
        if (steps == null) {
            if (tmp_steps.isEmpty()) return; else steps = tmp_steps;
            return;
        }
        if (overwriteSteps) { steps = tmp_steps; return; }
        // Otherwise the old list is kept when its first and last steps have the same Station (by
        // identity) as the new list's, even if middle steps differ. updateRoute passes false, so
        // routine replans keep the existing steps.
        if (tmp_steps.get(0).floor == steps.get(0).floor
                && tmp_steps.get(tmp_steps.size() - 1).floor == steps.get(steps.size() - 1).floor) {
            return; // 首尾步骤没变化，保持旧步骤
        } else {
            steps = tmp_steps;
        }
    }

    // ═══════════════════════════════════════
    //  几何辅助方法
    // ═══════════════════════════════════════

    /**
     * 沿 p2→p1 方向在距 p2 为 r 处取切点，
     * 返回 {切点 x, 切点 y, 过切点垂线的斜率, 垂线截距}
     */
    private double[] perpendicularLine(double[] p1, double[] p2, double r) {
        // Slope and intercept of the line through both points. Callers exclude vertical and
        // horizontal legs, so k is finite and non-zero and -1/k below is defined.
        double k = (p2[1] - p1[1]) / (p2[0] - p1[0]);
        double b = p2[1] - k * p2[0];
        // Horizontal offset for moving a distance r along a line of slope k: r / sqrt(1 + k²).
        double deltaX = Math.sqrt(r * r / (1 + k * k));
        double x1 = -Math.sqrt(r * r / (1 + k * k));
        // Steps left from p2 when p1 lies at least deltaX to the left, otherwise right; because
        // smoothPath caps r at the leg length over 2.1, the step always heads toward p1. Example:
        // p2 = (10, 10), p1 = (0, 0) and r = √2 give k = 1, deltaX = 1 and the tangent point (9,
        // 9).
        if (!(p2[0] - deltaX < p1[0])) x1 = deltaX;
        // y1 holds the tangent point's x, and p2[1] - y2 equals k·y1 + b, its y on the line.
        double y1 = p2[0] - x1;
        double y2 = p2[1] - k * y1 - b;
        double newK = -1 / k;
        // Returns {x, y, -1/k, intercept} for the perpendicular through the tangent point; the
        // example above gives {9, 9, -1, 18}.
        return new double[]{p2[0] - x1, p2[1] - y2, newK, p2[1] - y2 - newK * (p2[0] - x1)};
    }

    // ═══════════════════════════════════════
    //  核心路径绘制与更新（每帧调用）
    // ═══════════════════════════════════════

    /**
     * 每帧路线更新：根据起点/终点模式和位置变化决定是否重算路线并更新显示。
     *
     * 模式判断：
     * - startPoint == currentLocation 时：实时跟踪当前位置，到达/偏差后自动重算
     * - startPoint != currentLocation 时：固定起终点，仅在请求参数变化时重算
     */
    private void updateRoute() {
        RouteResult result;
        if (startPoint == currentLocation) {
            // 检查是否已到达目标
            if (targetPoint.containsPoint(engine.getLongitude(), engine.getLatitude())
                    && targetPoint.getZoneId() == engine.getFloorLevel()) {
                if (!arrived) {
                    if (listener != null) listener.onTargetChanged(targetPoint);
                    // arrived is set after stop(), because stop() clears it; stop() also clears
                    // running, so the loop ends on the next tick.
                    stop();
                    arrived = true;
                }
                return;
            }
            // Markers are cleared on every tracking tick and re-added only on drawing ticks.
            mapView.getMarkerManager().clear(); // 清除标记

            // Nothing is planned this tick when the location is not ready, or when there is
            // neither a fix nor an indoor position.
            if ((!engine.hasLocationFix() && !engine.isIndoor()) || !engine.isLocationReady()) {
                return;
            }
            // 更新换乘状态（跟踪当前楼层变化）
            updateStatus();

            // 乘电梯过程中不重算路线
            if (engine.isIndoor() && (
                    engine.engineState.floorTransition == IndoorLocator.FloorTransition.ON_ELEVATOR_DOWN
                            || engine.engineState.floorTransition == IndoorLocator.FloorTransition.ON_ELEVATOR_UP)) {
                return;
            }
            // 接近换乘节点时使用 replanRoute
            if (nearTransfer) {
                // Both replans build on fullRoute; near a transfer the current route is passed as
                // well.
                result = engine.replanRoute(fullRoute, route, targetPoint);
            } else {
                result = engine.replanFromList(fullRoute, targetPoint);
            }
            // Example: a timeCost of 4 sets nearTransfer, so the next tick uses replanRoute, a
            // deviation limit of 12 and the transition scan in updateStatus.
            nearTransfer = result.timeCost < 6;      // timeCost 小于 6 视为接近换乘节点

            double targetDeviation = nearDistance;
            if (engine.findBuildingAt(engine.getLongitude(), engine.getLatitude()) == null) {
                targetDeviation = farDistance;
            }
            if (nearTransfer) targetDeviation = 12d;
            // Example: a deviation of 7 inside a building exceeds 5 and replans from the current
            // position, while 7 outside a building stays within 15. Clearing fullRouteSet makes
            // the new path the next fullRoute.
            if (result.deviation > targetDeviation) {
                // 偏离太多，重新规划路线
                result = engine.planRoute(targetPoint);
                fullRouteSet = false;
                if (listener != null) listener.onRouteReset();
            } else if (!nearTransfer && result.deviation > 3) {
                // 有偏差：下一路径点与当前位置不在同一建筑时重新规划
                RoutePoint routePoint = result.getPath().get(1);
                if (routePoint != null) {
                    if (engine.findBuildingAt(engine.getLongitude(), engine.getLatitude())
                            != engine.findBuildingAt(routePoint.lon, routePoint.lat)) {
                        result = engine.planRoute(targetPoint);
                        fullRouteSet = false;
                        if (listener != null) listener.onRouteReset();
                    }
                }
            }
            remainingSteps = result.timeCost;

        } else {
            // 固定起终点模式
            if (isSameRequest()) return; // 防止重复请求
            mapView.getMarkerManager().clear();
            result = engine.planRouteBetween(startPoint, targetPoint);
        }

        // ─── 处理寻路结果 ─────────────────────────

        if (result.found) {
            currentState = result.getLength();
            List<RoutePoint> plainRoute = result.getPath();
            if (plainRoute != null) {
                // 更新 RoutePlanner 状态
                if (plainRoute.size() > 0) {
                    // The first path point is handed to the engine as its raw position.
                    engine.setRawPosition(plainRoute.get(0).lon, plainRoute.get(0).lat);
                }
                if (listener != null) listener.onStateChanged(currentState);
                buildSteps(plainRoute, false);
                // route takes the new path whenever hasRoute or routeSet is false; fullRoute takes
                // it only once per reset of fullRouteSet.
                if (!hasRoute || !routeSet) { route = plainRoute; routeSet = true; }
                if (!fullRouteSet) { fullRoute = plainRoute; fullRouteSet = true; }
                if (!started) {
                    if (listener != null) listener.onRouteStart();
                    started = true;
                }

                // 找出当前楼层最近的步骤，并计算到该步骤的距离
                if (route != null) {
                    engine.setRoutePoints(route);
                    if (engine.isLocationReady()) {
                        // Among steps whose floorName matches the current floor, the one closest
                        // to the position is chosen; if none is on this floor, step 0 is used.
                        int currentStep = 0;
                        double minDist = Double.MAX_VALUE;
                        int stepIndex = 0;
                        for (RouteStep step : steps) {
                            if (engine.getCurrentFloorName().equals(step.floorName)) {
                                double dist = engine.computeDistance(
                                        engine.getLongitude(), engine.getLatitude(),
                                        step.x, step.y);
                                if (dist < minDist) { currentStep = stepIndex; minDist = dist; }
                            }
                            stepIndex++;
                        }
                        if (listener != null) listener.onStepsUpdated(steps, currentStep);
                        // Sums segment lengths from the route's first point until a point whose
                        // building is the chosen step's Station, stopping before the final
                        // segment. Example: four points with no match add d01 and d12, then stop
                        // at index 2 because 3 >= 3.
                        if (route.size() >= 2) {
                            remainingDistance = 0;
                            double distance = 0;
                            int index = 0;
                            for (RoutePoint point : route) {
                                if (point.building == steps.get(currentStep).floor
                                        || index + 1 >= route.size() - 1) break;
                                RoutePoint next = route.get(index + 1);
                                distance += engine.computeDistance(point.lon, point.lat, next.lon, next.lat);
                                index++;
                            }
                            // Rounded to the nearest whole unit of computeDistance.
                            remainingDistance = Math.round((float) distance);
                        } else remainingDistance = 0;
                        if (listener != null)
                            listener.onDistanceToStep(remainingDistance, steps.get(currentStep).stepType);
                    } else {
                        // Without a ready location the steps are still reported, with -1 as the
                        // current step and no distance.
                        if (listener != null) listener.onStepsUpdated(steps, -1);
                    }
                }

                // ─── 绘制路径 ─────────────────────
                if (System.currentTimeMillis() - lastUpdateTime >= 250) {
                    lastUpdateTime = System.currentTimeMillis();

                    // 更新路标（起点终点图标）
                    if (startPoint == currentLocation) {
                        mapView.getMarkerManager().add(targetPoint, targetIcon);
                    } else {
                        mapView.getMarkerManager().add(startPoint, startIcon);
                        mapView.getMarkerManager().add(targetPoint, targetIcon);
                    }

                    // 平滑已走路径
                    List<RoutePoint> pathBehind = new ArrayList<>();
                    // pathBehind is the walked part returned by the engine; it is smoothed and
                    // drawn only when it has two or more points.
                    if (result.pathBehind != null && result.pathBehind.size() > 1) {
                        pathBehind = smoothPath(result.pathBehind, 50d);
                    }
                    // 分段（按楼层分割）
                    ArrayList<List<GeoPoint>> segmentsBehind = new ArrayList<>();
                    // Per-floor split: points on the browsed floor join the open segment, and the
                    // first off-floor point after on-floor points opens a new segment. Example:
                    // browsing F1 with floors F1, F1, F2, F2, F1 yields [[p0, p1], [p4]]. Points
                    // with out-of-range coordinates or null floor names are skipped.
                    segmentsBehind.add(new ArrayList<GeoPoint>());
                    boolean start = true;
                    int segIdx = 0;
                    for (RoutePoint point : pathBehind) {
                        if (Math.abs(point.lat) > 90 || Math.abs(point.lon) > 180
                                || mapView.getCurrentBrowseFloorName() == null || point.floorName == null) continue;
                        if (point.floorName.equals(mapView.getCurrentBrowseFloorName())) {
                            segmentsBehind.get(segIdx).add(new GeoPoint(point.lat, point.lon));
                            start = false;
                        } else {
                            if (!start) {
                                segIdx++; start = true;
                                segmentsBehind.add(new ArrayList<GeoPoint>());
                            }
                        }
                    }
                    List<ArrowLayer> layers = new ArrayList<>();
                    for (List<GeoPoint> segment : segmentsBehind) {
                        GeoPath path_tmp = new GeoPath(segment);
                        // Each walked segment becomes a grey arrow layer with the light grey arrow
                        // colour. These layers are built on every drawing pass but used only if
                        // the route changed.
                        ArrowLayer layer = new ArrowLayer(new GeoPath(null), routePaint, 10, baseColor);
                        layer.setPolyline(path_tmp);
                        layers.add(layer);
                    }

                    // 当前位置点与路线起点
                    List<RoutePoint> allRoute = new ArrayList<>(route);
                    // The current position as a point on the engine's floor, used only as the
                    // start of the dash line.
                    RoutePoint last = new RoutePoint(engine.getLongitude(), engine.getLatitude());
                    last.floorId = engine.getFloorLevel();
                    last.floorName = engine.getCurrentFloorName();
                    last.floorLabel = engine.getCurrentFloorName();
                    // First point of the unsmoothed route, used as the end of the dash line.
                    RoutePoint lastRoutePoint = allRoute.get(0);

                    segmentLists = new ArrayList<>();
                    List<GeoPoint> segment0 = new ArrayList<>();
                    segmentLists.add(segment0);
                    start = true;
                    segIdx = 0;

                    // 平滑 + 分段
                    displayRoute = smoothPath(route, 50d);
                    // Same per-floor split as above; a route that ends on another floor leaves an
                    // empty last segment.
                    for (RoutePoint routePoint : displayRoute) {
                        if (Math.abs(routePoint.lat) > 90 || Math.abs(routePoint.lon) > 180
                                || mapView.getCurrentBrowseFloorName() == null || routePoint.floorName == null)
                            continue;
                        if (routePoint.floorName.equals(mapView.getCurrentBrowseFloorName())) {
                            segmentLists.get(segIdx).add(new GeoPoint(routePoint.lat, routePoint.lon));
                            start = false;
                        } else {
                            if (!start) {
                                segIdx++; start = true;
                                List<GeoPoint> newSeg = new ArrayList<>();
                                segmentLists.add(newSeg);
                            }
                        }
                    }

                    // 检查路径是否与上一次相同，避免重复绘制
                    boolean segmentChanged = false;
                    if (segmentLists.size() != pathSegments.size()) {
                        segmentChanged = true;
                    } else {
                        int i = 0;
                        for (List<GeoPoint> segment : segmentLists) {
                            // 点数不同的分段不做逐点比较
                            if (segment.size() == pathSegments.get(i).size()) {
                                int j = 0;
                                for (GeoPoint p : segment) {
                                    GeoPoint o = pathSegments.get(i).get(j);
                                    if (p.latitude != o.latitude || p.longitude != o.longitude) {
                                        segmentChanged = true; break;
                                    }
                                    j++;
                                }
                            } else segmentChanged = true;
                            if (segmentChanged) break;
                            i++;
                        }
                    }
                    // When the segments are unchanged, the method returns here, so the overlay,
                    // pathSegments and onArrive are left alone; markers were already re-added
                    // above.
                    if (!segmentChanged) return; // 路径没变，跳过重绘

                    // ─── 构建 Overlay ─────────────
                    overlay.getItems().clear();
                    pathSegments.clear();
                    overlay.getItems().addAll(layers); // 已走路径（箭头）
                    // 未走路径（白边+蓝线）
                    for (List<GeoPoint> geoPoints : segmentLists) {
                        GeoPath path_tmp = new GeoPath(geoPoints);
                        // The new segments become the reference for the next comparison.
                        pathSegments.add(geoPoints);
                        ArrowLayer altLayer = new ArrowLayer(new GeoPath(null), borderPaint, 10);
                        ArrowLayer acurrentLayer = new ArrowLayer(new GeoPath(null), highlightPaint, 10);
                        altLayer.setPolyline(path_tmp);
                        acurrentLayer.setPolyline(path_tmp);
                        overlay.getItems().add(acurrentLayer);
                        overlay.getItems().add(altLayer);
                    }
                    // 当前位置→路线起点的虚线连接
                    if (startPoint == currentLocation && !engine.routeActive
                            && !autoRefresh && last.floorName.equals(mapView.getCurrentBrowseFloorName())) {
                        // The dash runs from the live position to the first raw route point, only
                        // when the engine reports no active route and the position's floor is the
                        // browsed floor.
                        List<GeoPoint> dashPoints = new ArrayList<>();
                        dashPoints.add(new GeoPoint(last.lat, last.lon));
                        dashPoints.add(new GeoPoint(lastRoutePoint.lat, lastRoutePoint.lon));
                        GeoPath pathTmp = new GeoPath(dashPoints);
                        PolylineLayer traceLayer = new PolylineLayer(pathTmp, dashPaint);
                        overlay.getItems().add(traceLayer);
                    }
                    mapView.refreshOverlays();
                    // new Handler() binds to the calling thread's looper. onArrive fires 200 ms
                    // after every redraw of a changed route.
                    if (listener != null) {
                        // 延迟 200ms 通知
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() { listener.onArrive(); }
                        }, 200);
                    }
                }
            }
        } else {
            // No path was found: started is cleared so the next found path fires onRouteStart
            // again.
            started = false;
            if (listener != null) listener.onRouteLost();
        }
    }

    /**
     * 更新换乘状态（跟踪用户在楼层间的转移状态）
     */
    private void updateStatus() {
        // Needs both a route and a located floor.
        if (route == null || engine.engineState.currentFloor == null) return;
        if (nearTransfer) {
            // Runs only near a transfer, and each such tick refreshes lastTransferTime.
            lastTransferTime = System.currentTimeMillis();
            int firstFloor = route.get(0).floorId;
            Station transferTemp = null;
            IndoorLocator.FloorTransition status = IndoorLocator.FloorTransition.NO_FLOOR_CHANGE;
            // 扫描前方路径，查找设施类型来判断换乘状态
            for (RoutePoint routePoint : route) {
                if (routePoint.building != null) transferTemp = routePoint.building;
                // 同一楼层或尚无设施类型，跳过
                if (firstFloor == routePoint.floorId || transferTemp == null || transferTemp.category == null) continue;
                if (transferTemp.category.contains("stair")) {
                    if (routePoint.floorId > firstFloor) status = IndoorLocator.FloorTransition.ON_STAIR_UP;
                    else if (routePoint.floorId < firstFloor) status = IndoorLocator.FloorTransition.ON_STAIR_DOWN;
                } else if (transferTemp.category.contains("escalator")) {
                    if (routePoint.floorId > firstFloor) status = IndoorLocator.FloorTransition.ON_ESCALATOR_UP;
                    else if (routePoint.floorId < firstFloor) status = IndoorLocator.FloorTransition.ON_ESCALATOR_DOWN;
                } else if (transferTemp.category.contains("elevator")) {
                    if (routePoint.floorId > firstFloor) status = IndoorLocator.FloorTransition.ON_ELEVATOR_UP;
                    else if (routePoint.floorId < firstFloor) status = IndoorLocator.FloorTransition.ON_ELEVATOR_DOWN;
                }
                // The engine's transition is written only when it changes, and each change is
                // logged.
                if (status != engine.engineState.floorTransition) {
                    Log.e("SAILS", String.format("status:%s",
                            status.toString()));
                    engine.engineState.floorTransition = status;
                }
                break;
            }
            // 乘电梯时，把路线起始楼层的节点改为当前定位楼层
            int lastFloor = route.get(0).floorId;
            // During an elevator ride, if the route's first floor no longer matches the located
            // floor, the leading points on that first floor are relabelled in place with the
            // current floor's index, category and dirName.
            if (lastFloor != engine.engineState.currentFloor.index
                    && (status == IndoorLocator.FloorTransition.ON_ELEVATOR_UP
                    || status == IndoorLocator.FloorTransition.ON_ELEVATOR_DOWN)) {
                List<RoutePoint> compMatch = new ArrayList<>();
                for (RoutePoint routePoint : route) {
                    if (lastFloor != routePoint.floorId) break;
                    routePoint.floorId = engine.engineState.currentFloor.index;
                    routePoint.floorLabel = engine.engineState.currentFloor.category;
                    routePoint.floorName = engine.engineState.currentFloor.dirName;
                }
                Log.e("SAILS", "previous transfer node changed");
            }
        } else {
            // 离开换乘节点 2 秒后重置为无状态
            if (engine.engineState.floorTransition != IndoorLocator.FloorTransition.NO_FLOOR_CHANGE
                    && System.currentTimeMillis() - lastTransferTime > 2000) {
                engine.engineState.floorTransition = IndoorLocator.FloorTransition.NO_FLOOR_CHANGE;
                Log.e("SAILS", String.format("status:%s",
                        engine.engineState.floorTransition.toString()));
            }
        }
    }

    // 上一次寻路参数缓存，避免重复寻路
    Station lastStartPoint = null;
    Station lastTargetPoint = null;
    String lastFloorName = null;
    /**
     * start() resets these fields, so the first check after it cannot match an earlier request.
     */
    int lastGeneration = Integer.MAX_VALUE;

    /**
     * 判断当前路线请求是否与上次相同（避免重复寻路）
     */
    private boolean isSameRequest() {
        // Points are compared by identity. On any mismatch the current values are recorded, so the
        // next identical call returns true.
        if (generation == lastGeneration && startPoint == lastStartPoint
                && lastTargetPoint == targetPoint
                && mapView.getCurrentBrowseFloorName().equals(lastFloorName)) {
            return true;
        } else {
            lastGeneration = generation;
            lastStartPoint = startPoint;
            lastTargetPoint = targetPoint;
            lastFloorName = mapView.getCurrentBrowseFloorName();
            return false;
        }
    }

    // ═══════════════════════════════════════
    //  Getter/Setter
    // ═══════════════════════════════════════

    public int getRemainingSteps() { return remainingSteps; }

    /**
     * Removing pending message 0 first keeps at most one update queued, so repeated calls restart
     * the delay instead of stacking updates.
     */
    public void scheduleUpdate(long delay) {
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delay);
    }

    public void setStartIcon(Drawable drawable) { this.startIcon = drawable; }

    public void setListener(RouteListener listener) { this.listener = listener; }

    /**
     * Progress is reset only when a different object is passed; setting the same Station again
     * keeps everything. route survives a switch to the live-position sentinel.
     */
    public void setStartPoint(Station fromPlace) {
        if (this.startPoint != fromPlace) {
            this.startPoint = fromPlace;
            fullRouteSet = false;
            fullRoute = null;
            if (fromPlace != currentLocation) route = null;
            started = false;
            arrived = false;
            currentState = 0;
            nearTransfer = false;
        }
    }

    /**
     * 初始化路线绘制画笔
     */
    void initPaints() {
        // All stroke widths in this method and in initMarkerPaint are multiplied by
        // ScreenScale.scale.
        borderPaint.setColor(0xFF4990E2);    // 蓝色主线
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAlpha(255);
        borderPaint.setStrokeWidth(8f * ScreenScale.scale);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setFilterBitmap(true);
        borderPaint.setAntiAlias(true);
        bgColor = Color.rgb(255, 255, 255);  // RGB 255,255,255
        // routePaint copies every border setting (stroke, joins, caps, width) and changes only the
        // colour to grey; it replaces the Paint created at the field.
        routePaint = new Paint(borderPaint);
        routePaint.setColor(0xFFC6C6C6);    // 灰色已走路径
        // Light grey passed as the arrow colour of the walked-path layers.
        baseColor = Color.rgb(229, 229, 229);

        dashPaint.setColor(Color.GRAY);
        dashPaint.setStyle(Paint.Style.STROKE);
        // Dashes and gaps of 20 each.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{20, 20}, 0));
        dashPaint.setStrokeJoin(Paint.Join.ROUND);
        dashPaint.setStrokeCap(Paint.Cap.ROUND);
        dashPaint.setFilterBitmap(true);
        dashPaint.setAntiAlias(true);
        dashPaint.setStrokeWidth(3f * ScreenScale.scale);
    }

    public void setTargetIcon(Drawable drawable) { this.targetIcon = drawable; }

    /**
     * Unlike setStartPoint, any change of target also drops route.
     */
    public void setTargetPoint(Station toPlace) {
        if (this.targetPoint != toPlace) {
            this.targetPoint = toPlace;
            fullRouteSet = false;
            fullRoute = null;
            route = null;
            started = false;
            arrived = false;
            currentState = 0;
            nearTransfer = false;
        }
    }

    void initMarkerPaint() {
        highlightPaint.setColor(Color.WHITE);
        highlightPaint.setStyle(Paint.Style.STROKE);
        // Alpha 200 of 255; the 13-unit width exceeds the blue line's 8, leaving a white edge on
        // both sides.
        highlightPaint.setAlpha(200);
        highlightPaint.setStrokeWidth(13f * ScreenScale.scale);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint.setFilterBitmap(true);
        highlightPaint.setAntiAlias(true);
    }

    public Paint getBorderPaint() { return borderPaint; }
    public Station getStartPoint() { return startPoint; }

    /**
     * 启动导航：校验起终点→调度首次更新→切换视图模式
     */
    public boolean start() {
        // Forgetting the last request makes isSameRequest fail on the first tick, so
        // fixed-endpoint navigation always plans once after start().
        lastGeneration = Integer.MAX_VALUE;
        lastStartPoint = null;
        lastTargetPoint = null;

        // Added only once, so repeated start() calls do not stack the overlay.
        if (!mapView.getOverlays().contains(overlay)) {
            mapView.getOverlays().add(overlay);
        }
        routeSet = false;
        fullRouteSet = false;
        // The target is checked first. With either endpoint unset, a toast is shown, nothing is
        // scheduled and false is returned.
        if (targetPoint == null) {
            Toast.makeText(context, "Unset Target Point", Toast.LENGTH_SHORT).show();
        } else if (startPoint == null) {
            Toast.makeText(context, "Unset Start Point", Toast.LENGTH_SHORT).show();
        } else {
            // The first update comes after 200 ms; handleMessage then keeps a 100 ms cadence.
            scheduleUpdate(200);
            running = true;
            started = false;
            arrived = false;
            // 起点为当前位置：启用跟随模式
            if (startPoint == currentLocation) {
                // Center lock is added only when it is not already on; follow-heading is added in
                // both branches.
                if (!mapView.isCenterLocked()) {
                    mapView.setMode(mapView.getMode() | SailsMapView.modeCenterLock);
                    mapView.setMode(mapView.getMode() | SailsMapView.modeFollowHeading);
                } else {
                    mapView.setMode(mapView.getMode() | SailsMapView.modeFollowHeading);
                }
                if (!mapView.isOnBaseFloor()) mapView.switchToBaseFloor();
            } else {
                // 固定起点：切换到起点楼层
                if (!startPoint.getZoneName().equals(mapView.getCurrentBrowseFloorName())) {
                    mapView.selectFloor(startPoint.getZoneName());
                    mapView.setAnimationToZoom(20f);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 停止导航，恢复初始状态
     */
    public void stop() {
        // running is cleared first so the next queued message ends the loop, since updateRoute
        // reads targetPoint, which is nulled below.
        running = false;
        started = false;
        arrived = false;
        currentState = 0;
        startPoint = null;
        // The engine's raw position is reset to (0, 0); its route points are cleared at the end.
        engine.setRawPosition(0, 0);
        targetPoint = null;
        route = null;
        overlay.getItems().clear();
        mapView.getOverlays().remove(overlay);
        mapView.getMarkerManager().clear();
        mapView.refreshOverlays();
        engine.setRoutePoints((List<RoutePoint>) null);
    }

    public boolean isRunning() { return running; }

    /** Whether a route is being navigated. */
    public boolean hasRoute() { return running; }

    /**
     * 消息循环（驱动每帧路线更新）
     */
    @Override
    public void handleMessage(Message msg) {
        // Once running is false no reschedule happens, so only start() can restart the loop.
        if (!running) return;
        if (contextRef.get() != null) updateRoute();
        // Rescheduled even when the context is gone, so the loop continues until stop().
        scheduleUpdate(100); // 100ms 后再次触发
    }

    public List<RoutePoint> getRoute() { return route; }

    /**
     * 获取所有路径分段中的点
     */
    public List<GeoPoint> getAllPoints() {
        // Flattens the segments of the last redraw into a new list, reflecting the floor that was
        // browsed at that time.
        List<GeoPoint> points = new ArrayList<>();
        for (List<GeoPoint> lst : pathSegments) {
            for (GeoPoint p : lst) points.add(p);
        }
        return points;
    }

    // ═══════════════════════════════════════
    //  导航步骤内部类
    // ═══════════════════════════════════════

    public class RouteStep {
        /**
         * The building Station of the step's point, compared by identity in buildSteps and in the
         * remaining-distance walk.
         */
        public Station floor;  // 步骤所在点对应的 Station
        public int stepType;   // 步骤类型（电梯/楼梯/扶梯等）
        /**
         * x is the point's longitude and y its latitude.
         */
        public double x, y;    // 步骤位置
        public String label;   // 步骤标签
        public int direction;  // 切换方向
        /**
         * Zone name of the point's building, or empty when there is no building; updateRoute
         * matches it against the current floor name to find the nearest step.
         */
        public String floorName; // 楼层名

        RouteStep(RoutePoint point, int type, int direction, String str) {
            this.stepType = type;
            this.x = point.lon;
            this.y = point.lat;
            this.direction = direction;
            this.floorName = point.building == null ? "" : point.building.getZoneName();
            this.label = str;
            this.floor = point.building;
        }
    }
}
