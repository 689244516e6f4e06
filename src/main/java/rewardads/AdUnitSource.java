package rewardads;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * Ad unit ids to try in order for a placement. The sources name no unit ids, so DEFAULT and the
 * placements hold none and no ad request is made (ads are not rebuilt here).
 */
public final class AdUnitSource {
    public static final AdUnitSource DEFAULT = new AdUnitSource(Collections.<String>emptyList());

    private final List<String> unitIds;

    public AdUnitSource(List<String> unitIds) {
        this.unitIds = unitIds;
    }

    public AdUnitSource(String... unitIds) {
        this(Arrays.asList(unitIds));
    }

    public static AdUnitSource forPlacement(String placement) {
        return DEFAULT;
    }

    /** A new queue each time, so every controller walks the ids from the first. */
    public Queue<String> getAdUnitQueue() {
        return new ArrayDeque<>(unitIds);
    }
}
