/*
 * Builds the fixed list of crop shapes the crop tool offers and exposes each shape's id, label and
 * aspect.
 */
package model;

import android.content.Context;

import files.fileexplorer.filemanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A crop shape offered by the crop tool: its aspect as width:height, 0:0 for a free crop and
 * -1:-1 for the picture's own shape.
 */
public class CropType {
    private final int id;
    private final String name;
    private final int width;
    private final int height;

    public CropType(int id, String name, int width, int height) {
        this.id = id;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /**
     * The first two entries take ids 0 and 1. Each ratio then takes the list's size as its id, so
     * 1:1 gets 2, 3:4 gets 3 and 16:9 gets 6. Ratio labels are built as text such as "9:16" rather
     * than read from resources.
     */
    public static List<CropType> getCropTypes(Context context) {
        List<CropType> types = new ArrayList<>();
        types.add(new CropType(0, context.getString(R.string.crop_free), 0, 0));
        types.add(new CropType(1, context.getString(R.string.crop_original), -1, -1));
        int[][] ratios = {{1, 1}, {3, 4}, {4, 3}, {9, 16}, {16, 9}};
        for (int[] r : ratios) {
            types.add(new CropType(types.size(), r[0] + ":" + r[1], r[0], r[1]));
        }
        return types;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
