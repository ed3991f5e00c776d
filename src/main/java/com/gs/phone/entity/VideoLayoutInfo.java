/*
 * Tracks a current and a previous video layout, each stored as an int layout code plus its line
 * ids in a comma-separated string. parseLineList and toLineString convert between that string and
 * List<Integer>, and the add, remove and reorder methods work on lists and then store strings
 * back. While the current layout is 7, the value isCurFullScreenMode tests, edits go to the
 * previous lines so that leaving full screen can restore them. orderVideoLineIds builds a new
 * object rather than changing this one. The add and remove methods act only when one of the two
 * ProductUtil model checks passes.
 */
package com.gs.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.gs.core.utils.ProductUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoLayoutInfo implements Parcelable {

    /**
     * Stored as text such as "0,1,-100"; the list getters reparse it on every call, so changing a
     * returned list does not change this object.
     */
    private String preLayoutLinesStr;
    private String curLayoutLinesStr;
    private int preLayout;
    private int curLayout;
    private final String tag = "VideoLayoutInfo";

    public List<Integer> getPreLayoutLines() {
        return parseLineList(preLayoutLinesStr);
    }

    public String getPreLayoutLinesStr() {
        return preLayoutLinesStr;
    }

    /**
     * 设置preLayout
     **/
    public void setPreLayoutLines(List<Integer> preLayoutLinesStr) {
        this.preLayoutLinesStr = toLineString(preLayoutLinesStr);
    }

    public void setPreLayoutLines(String preLayoutLinesStr) {
        this.preLayoutLinesStr = preLayoutLinesStr;
    }

    /**
     * 获取视频lines列表
     */
    public List<Integer> getCurLayoutLines() {
        return parseLineList(curLayoutLinesStr);
    }

    /**
     * 返回视频字符串 formatted like 0,1,3,4,...
     */
    public String getCurLayoutLinesToAvsStr() {
        // Replaces -100, -102, -101 and -103 in the stored string with word names, so "1,-100"
        // becomes "1,camera", and leaves plain line ids as digits; curLayoutLinesStr must be
        // non-null.
        return curLayoutLinesStr.replace(String.valueOf(-100)
                , "camera").replace(String.valueOf(-102)
                , "contentinput").replace(String.valueOf(-101)
                , "contentdec").replace(String.valueOf(-103)
                , "baudisch");
    }

    public String getCurLayoutLinesStr() {
        return curLayoutLinesStr;
    }


    /**
     * 设置curLayout
     **/
    public void setCurLayoutLines(List<Integer> curLayoutLinesStr) {
        this.curLayoutLinesStr = toLineString(curLayoutLinesStr);
    }

    /**
     * 设置curLayout
     **/
    public void setCurLayoutLines(String curLayoutLinesStr) {
        this.curLayoutLinesStr = curLayoutLinesStr;
    }

    public int getPreLayout() {
        return this.preLayout;
    }

    /**
     * 设置preLayout
     **/
    public void setPreLayout(int preLayout) {
        this.preLayout = preLayout;
    }

    public int getCurLayout() {
        return this.curLayout;
    }

    /**
     * 设置curLayout
     **/
    public void setCurLayout(int curLayout) {
        this.curLayout = curLayout;
    }

    /**
     * Sets both layouts to 5, the value isCurPopMode tests, with no lines; both constructors that
     * do not read a Parcel call this first.
     */
    public void setIdle() {
        this.preLayout = 5;
        this.curLayout = 5;
        this.preLayoutLinesStr = "";
        this.curLayoutLinesStr = "";
    }

    public boolean isCurFullScreenMode() {
        return this.curLayout == 7;
    }

    public boolean isCurAverageMode() {
        return this.curLayout == 4;
    }

    public boolean isCurPopMode() {
        return this.curLayout == 5;
    }

    /**
     * @param lineId a line id, or one of the stream ids -100, -101, -102, -103.
     */
    public void addVideoLine(int lineId) {
        // On any other model this method does nothing.
        if (ProductUtil.isGXV3380() || ProductUtil.isGXV3370()) {
            // In full screen the current lines hold just the line being shown, so the full list is
            // kept in preLayoutLinesStr.
            List<Integer> lineList = parseLineList(isCurFullScreenMode() ? preLayoutLinesStr : curLayoutLinesStr);
            if (lineList.contains(lineId)) {//Check the duplicate
                return;
            }

            // -100 and -102 replace each other in place
            if (lineId == -102) {
                // A plain string replace swaps the id wherever it appears; when neither id is
                // present, nothing is added and the method still returns.
                curLayoutLinesStr = curLayoutLinesStr.replace(String.valueOf(-100), String.valueOf(lineId));
                if (isCurFullScreenMode()) {
                    preLayoutLinesStr = preLayoutLinesStr.replace(String.valueOf(-100), String.valueOf(lineId));
                }
                return;
            } else if (lineId == -100) {
                curLayoutLinesStr = curLayoutLinesStr.replace(String.valueOf(-102), String.valueOf(lineId));
                if (isCurFullScreenMode()) {
                    preLayoutLinesStr = preLayoutLinesStr.replace(String.valueOf(-102), String.valueOf(lineId));
                }
                return;
            }

            // Ids other than -101 go before the last entry, so [1,-100] plus 2 becomes [1,2,-100];
            // an empty list takes the id at index 0.
            int defaultIndex = 0;
            // -101 goes to the front, and in full screen it also becomes the only current line.
            if (lineId == -101) {
                if (isCurFullScreenMode()) {
                    curLayoutLinesStr = "" + lineId;
                }
                lineList.add(0, lineId);
            } else {
                // insert before the last entry
                lineList.add(lineList.size() > 0 ? lineList.size() - 1 : defaultIndex, lineId);
            }


            if (isCurFullScreenMode()) {
                this.setPreLayoutLines(lineList);
            } else {
                // Outside full screen a single line is padded with -100, so adding 3 to an empty
                // list stores "3,-100".
                if (lineList.size() == 1) {
                    lineList.add(-100);
                }
                this.setCurLayoutLines(lineList);
            }
        }
    }

    /**
     * @param lineId a line id, or one of the stream ids -100, -101, -102, -103.
     */
    public void removeVideoLine(int lineId) {
        if (ProductUtil.isGXV3380() || ProductUtil.isGXV3370()) {
            // Removes by value from the same list that addVideoLine edits; an id that is not
            // present changes nothing.
            List<Integer> lineList = parseLineList(isCurFullScreenMode() ? preLayoutLinesStr : curLayoutLinesStr);
            if (!lineList.contains(lineId)) {
                return;
            }
            lineList.remove(Integer.valueOf(lineId));
            if (isCurFullScreenMode()) {
                this.setPreLayoutLines(lineList);
                // If the removed line was the one shown in full screen, the first remaining line
                // takes its place; with no lines left, the current string keeps the removed id.
                if (this.curLayoutLinesStr.equals(String.valueOf(lineId)) && lineList.size() > 0) {
                    this.curLayoutLinesStr = String.valueOf(lineList.get(0));
                }
            } else {
                this.setCurLayoutLines(lineList);
            }
        }
    }

    public void removeRemotePresentationVideo(int lineId) {
        if (ProductUtil.isGXV3380() || ProductUtil.isGXV3370()) {
            // Puts lineId where -101 was instead of dropping the entry, so the number of entries
            // stays the same.
            curLayoutLinesStr = curLayoutLinesStr.replace(String.valueOf(-101), String.valueOf(lineId));
            if (isCurFullScreenMode()) {
                preLayoutLinesStr = preLayoutLinesStr.replace(String.valueOf(-101), String.valueOf(lineId));
            }
        }
    }

    /**
     * 视频流排序
     *
     * @param layout     布局
     * @param selectLine 当前获得焦点的视频流line
     * @return 返回新的排序对象
     */
    public VideoLayoutInfo orderVideoLineIds(int layout, int selectLine) {
        // Works on lists parsed from this object's strings and fills a fresh idle object, so this
        // instance is never changed.
        VideoLayoutInfo videoInfo = new VideoLayoutInfo();
        int curLayoutTmp = this.curLayout;
        int preLayoutTmp = this.preLayout;
        List<Integer> curLayoutLinesTmp = parseLineList(this.curLayoutLinesStr);
        List<Integer> preLayoutLinesTmp = parseLineList(this.preLayoutLinesStr);

        // Starts empty, because the new object's current lines are still idle.
        List<Integer> newlines = videoInfo.getCurLayoutLines();
        // set preLayout
        if (curLayoutTmp == 7
                && layout == curLayoutTmp) {// preLayout = preLayout
            // Staying in layout 7 keeps the saved previous layout, so a later exit still restores
            // the layout from before full screen; any other request saves the current layout as
            // the previous one.
            videoInfo.setPreLayout(preLayoutTmp);
            videoInfo.setPreLayoutLines(preLayoutLinesTmp);
        } else {//preLayout = curLayout
            videoInfo.setPreLayout(curLayoutTmp);
            videoInfo.setPreLayoutLines(curLayoutLinesTmp);
        }
        //set curLayout & curLayoutLines
        if ((curLayoutTmp == 7
                && layout == -1)) {//退出全屏，恢复之前的布局
            // A layout of -1 while in full screen returns to the saved layout and its lines.
            videoInfo.setCurLayout(preLayoutTmp);
            videoInfo.setCurLayoutLines(preLayoutLinesTmp);
        } else if (layout == 7) {//全屏时，处理单路视频。
            // Full screen shows only selectLine, even when it is -1.
            newlines.add(selectLine);
            videoInfo.setCurLayout(layout);
            videoInfo.setCurLayoutLines(newlines);
        } else {//同屏，画中画，均分，重新排列视频流
            newlines.addAll(curLayoutLinesTmp);
            // Example: lines [1,2,3] with selectLine 3 give index 2 and top item 1; removing the
            // top gives [2,3], inserting 1 at 2 gives [2,3,1], removing 3 gives [2,1], and putting
            // 3 first gives [3,2,1]. The old first line ends up near the selected one's old slot.
            // A selectLine of -1, or one not in the list, keeps the order.
            if (selectLine != -1 && newlines.contains(selectLine)) {
                //先将上一个Pip active的第一个位置，与当前active交换位置
                int currPosi = newlines.indexOf(selectLine);
                int topItem = newlines.get(0);
                newlines.remove(0);
                newlines.add(currPosi, topItem);
                //将单画面的line内容，放置第一个位置
                newlines.remove((Integer) selectLine);
                newlines.add(0, selectLine);
            }
            videoInfo.setCurLayout(layout);
            videoInfo.setCurLayoutLines(newlines);
        }

        return videoInfo;
    }

    public VideoLayoutInfo() {
        setIdle();
    }

    /**
     * copyFrom with null leaves the idle state that setIdle has just set.
     */
    public VideoLayoutInfo(VideoLayoutInfo videoInfo) {
        setIdle();
        this.copyFrom(videoInfo);
    }

    /**
     * Copies all four fields and ignores a null source.
     */
    protected void copyFrom(VideoLayoutInfo videoInfo) {
        if (videoInfo != null) {
            this.preLayoutLinesStr = videoInfo.preLayoutLinesStr;
            this.curLayoutLinesStr = videoInfo.curLayoutLinesStr;
            this.preLayout = videoInfo.preLayout;
            this.curLayout = videoInfo.curLayout;
        }
    }

    /**
     * Joins the ids with commas and trims the final one, so [1,-100] becomes "1,-100"; a null or
     * empty list gives an empty string.
     */
    private String toLineString(List<Integer> lines) {
        String linesString = "";
        if (lines != null) {
            for (Integer i : lines) {
                linesString += (i + ",");
            }
        }
        if (linesString.endsWith(",")) {
            linesString = linesString.substring(0, linesString.length() - 1);
        }
        return linesString;
    }

    /**
     * Splits on commas and skips, with a log line, each piece that is not an integer, so "1,x,2"
     * gives [1,2]; null or empty input gives an empty mutable list.
     */
    private List<Integer> parseLineList(String lineString) {
        List<Integer> lineList = new ArrayList<>();
        if (!TextUtils.isEmpty(lineString)) {
            String[] linesArr = lineString.split(",");
            if (linesArr != null) {
                for (String lineStr : linesArr) {
                    try {
                        int lineId = Integer.parseInt(lineStr);
                        lineList.add(lineId);
                    } catch (NumberFormatException e) {
                        Log.d(tag, lineStr + " can not be parsed to int");
                    }
                }
            }
        }
        return lineList;
    }

    /**
     * Compares only the current layout and its lines string, ignoring the previous pair; the other
     * object's lines string must be non-null.
     */
    public boolean isCurrentLayoutSame(VideoLayoutInfo other) {
        return other != null &&
                other.getCurLayoutLinesStr().equals(this.getCurLayoutLinesStr()) &&
                other.getCurLayout() == this.getCurLayout();
    }

    public static final Creator<VideoLayoutInfo> CREATOR = new Creator<VideoLayoutInfo>() {
        public VideoLayoutInfo createFromParcel(Parcel in) {
            return new VideoLayoutInfo(in);
        }

        public VideoLayoutInfo[] newArray(int size) {
            return new VideoLayoutInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: previous lines, current lines, previous layout,
        // current layout.
        dest.writeString(this.preLayoutLinesStr);
        dest.writeString(this.curLayoutLinesStr);
        dest.writeInt(this.preLayout);
        dest.writeInt(this.curLayout);
    }

    /**
     * Does not call setIdle, because every field is read from the Parcel.
     */
    protected VideoLayoutInfo(Parcel in) {
        this.preLayoutLinesStr = in.readString();
        this.curLayoutLinesStr = in.readString();
        this.preLayout = in.readInt();
        this.curLayout = in.readInt();
    }

    @Override
    public String toString() {
        return "VideoLayoutInfo = [ " +
                " mCurLayout=" + curLayout +
                ", mCurLayoutLines=" + curLayoutLinesStr +
                ", mPreLayout=" + preLayout +
                ", mPreLayoutLines=" + preLayoutLinesStr +
                " ]";
    }
}
