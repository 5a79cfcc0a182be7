package com.example.demo.utilities;

import javafx.geometry.Bounds;

/**
 * Pure-layout planner that chooses the best on-screen position for a tooltip card
 * given a highlighted target node's bounds.
 */
public final class TooltipPlanner {

    private TooltipPlanner() {}

    /**
     * Picks the first candidate slot (right, left, bottom, top of the target) that,
     * once clamped on-screen, does not overlap the target. Falls back to the right
     * slot, clamped to stay on-screen.
     *
     * @param target    scene-space bounds of the node being explained
     * @param cardWidth tooltip card width
     * @param cardHeight tooltip card height
     * @param sceneWidth scene width
     * @param sceneHeight scene height
     * @param margin    gap between target and card
     * @param edgeMargin minimum distance kept from the scene edges
     * @return {x, y} scene-space position for the card
     */
    public static double[] bestPosition(Bounds target, double cardWidth, double cardHeight,
                                        double sceneWidth, double sceneHeight,
                                        double margin, double edgeMargin) {
        // Candidate order is the preference order (right, left, below, above). Side slots center
        // the card vertically on the target, and vertical slots center it horizontally.
        double[][] candidates = {
                {target.getMaxX() + margin, target.getMinY() + (target.getHeight() - cardHeight) / 2},
                {target.getMinX() - cardWidth - margin, target.getMinY() + (target.getHeight() - cardHeight) / 2},
                {target.getMinX() + (target.getWidth() - cardWidth) / 2, target.getMaxY() + margin},
                {target.getMinX() + (target.getWidth() - cardWidth) / 2, target.getMinY() - cardHeight - margin}
        };

        for (double[] candidate : candidates) {
            // Clamping can push a slot back over the target, which is why the overlap test runs
            // after clamping rather than on the raw slot.
            double x = clamp(candidate[0], edgeMargin, sceneWidth - cardWidth - edgeMargin);
            double y = clamp(candidate[1], edgeMargin, sceneHeight - cardHeight - edgeMargin);
            if (!intersects(x, y, cardWidth, cardHeight, target)) {
                return new double[]{x, y};
            }
        }

        // When the card is larger than the scene, the Math.max keeps the upper bound at edgeMargin
        // or above, so the card pins to the top-left margin. For example, sceneWidth 300,
        // cardWidth 320 and edgeMargin 10 give an upper bound of 10.
        return new double[]{clamp(candidates[0][0], edgeMargin, Math.max(edgeMargin, sceneWidth - cardWidth - edgeMargin)),
                clamp(candidates[0][1], edgeMargin, Math.max(edgeMargin, sceneHeight - cardHeight - edgeMargin))};
    }

    /**
     * Centered fallback position, used when there is no target to place the card beside.
     */
    public static double[] centeredPosition(double cardWidth, double cardHeight, double sceneWidth, double sceneHeight) {
        // The guard is a quarter of the free space, capped at 20 and never below 0. For example,
        // scene 800 and card 300 give 20, while scene 340 and card 300 give 10.
        double x = Math.max(edgeGuard(sceneWidth, cardWidth), (sceneWidth - cardWidth) / 2);
        // Dividing by 2.4 instead of 2 places the card above true center. For example, 600 - 360 =
        // 240, and 240 / 2.4 = 100 rather than 120.
        double y = Math.max(edgeGuard(sceneHeight, cardHeight), (sceneHeight - cardHeight) / 2.4);
        return new double[]{x, y};
    }

    /**
     * Edges are exclusive, so a card that exactly touches the target counts as not overlapping.
     */
    static boolean intersects(double x, double y, double width, double height, Bounds target) {
        return x < target.getMaxX()
                && x + width > target.getMinX()
                && y < target.getMaxY()
                && y + height > target.getMinY();
    }

    static double clamp(double value, double min, double max) {
        // An inverted range occurs when the card plus margins exceeds the scene. Returning min
        // then keeps the value well defined instead of letting Math.min/Math.max favor max.
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(value, max));
    }

    private static double edgeGuard(double sceneLength, double cardLength) {
        return Math.max(0, Math.min(20, (sceneLength - cardLength) / 4));
    }
}
