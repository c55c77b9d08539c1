package ly.img.android.sdk.models.constant;

/*
 * Stand-in for the photo-editor SDK's RectEdge (the SDK core is not served).
 * The corners and sides of a rect that the crop and sticker handles grab.
 */
public enum RectEdge {
    TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, LEFT, RIGHT, TOP, BOTTOM;

    /** The four corners. */
    public static final RectEdge[] EDGES = {TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT};
    /** The four corners and the left and right sides. */
    public static final RectEdge[] EDGES_AND_HORIZONTAL_SIDES = {TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, LEFT, RIGHT};

    public RectEdge opposite() {
        switch (this) {
            case TOP_LEFT:
                return BOTTOM_RIGHT;
            case TOP_RIGHT:
                return BOTTOM_LEFT;
            case BOTTOM_RIGHT:
                return TOP_LEFT;
            case BOTTOM_LEFT:
                return TOP_RIGHT;
            case LEFT:
                return RIGHT;
            case RIGHT:
                return LEFT;
            case TOP:
                return BOTTOM;
            default:
                return TOP;
        }
    }

    /** The corner on the same horizontal side (TOP_LEFT -> TOP_RIGHT); a side gives its opposite side. */
    public RectEdge horizontalNeighbor() {
        switch (this) {
            case TOP_LEFT:
                return TOP_RIGHT;
            case TOP_RIGHT:
                return TOP_LEFT;
            case BOTTOM_RIGHT:
                return BOTTOM_LEFT;
            case BOTTOM_LEFT:
                return BOTTOM_RIGHT;
            case LEFT:
                return RIGHT;
            case RIGHT:
                return LEFT;
            default:
                return this;
        }
    }

    /** The corner on the same vertical side (TOP_LEFT -> BOTTOM_LEFT); a side gives its opposite side. */
    public RectEdge verticalNeighbor() {
        switch (this) {
            case TOP_LEFT:
                return BOTTOM_LEFT;
            case BOTTOM_LEFT:
                return TOP_LEFT;
            case TOP_RIGHT:
                return BOTTOM_RIGHT;
            case BOTTOM_RIGHT:
                return TOP_RIGHT;
            case TOP:
                return BOTTOM;
            case BOTTOM:
                return TOP;
            default:
                return this;
        }
    }

    public boolean isCorner() {
        return ordinal() < 4;
    }
}
