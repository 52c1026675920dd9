/*
 * Orders grid items newest first by getTime. Ties are broken by comparing the four characters
 * before the last dot of each path, in reverse order.
 */
package com.hikvision.automobile.utils;

import com.hikvision.automobile.model.GridItemModel;

import java.util.Comparator;

/**
 * 描述： 按时间倒序排序，时间相同时按文件名扩展名前四位倒序
 */
public class YMComparator implements Comparator<GridItemModel> {


    @Override
    public int compare(GridItemModel lhs, GridItemModel rhs) {

        if (lhs.getTime() > rhs.getTime()) {
            return -1;
        }
        if (lhs.getTime() < rhs.getTime()) {
            return 1;
        }

        // A path needs at least four characters before its last dot, or substring throws. For
        // equal times, "a/0013.mp4" sorts before "a/0012.mp4".
        String strLhs = lhs.getPath().substring(lhs.getPath().lastIndexOf(".") - 4, lhs.getPath().lastIndexOf("."));
        String strRhs = rhs.getPath().substring(rhs.getPath().lastIndexOf(".") - 4, rhs.getPath().lastIndexOf("."));
        return strRhs.compareTo(strLhs);
    }
}
