/*
 * Turns an HTML table node into drawable text for an HtmlSpanner-built SpannableStringBuilder, one
 * image line per table row. handleTagNode builds a TableModel by walking td and tr nodes, sizes
 * the shared occupied grid from its row and column counts, then measures each row, places each
 * cell on a fixed column grid, and appends one TableDrawable per row. Each TableDrawable reads the
 * left, width and bottom values written into its cells and draws borders and text with the shared
 * textPaint. The table's lines are centered, and when the node is a table a click opens its HTML
 * in WebViewActivity.
 */
package com.torderel.android.ui.module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.torderel.android.ui.activity.WebViewActivity;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class TableTagHandler extends TagNodeHandler {

    private final Context context;
    private TextPaint textPaint;
    /**
     * Grid of rowCount by columnCount flags, rebuilt for every table, marking slots taken by
     * earlier cells in a row or by rowspans from rows above; placement fills it in row order.
     */
    private boolean[][] occupied;
    /**
     * Pixel width shared by column division, every row drawable's intrinsic width and the closing
     * line; the 400 default is always replaced by the constructor's width.
     */
    private int tableWidth = 400;
    private Typeface typeface;
    private float textSize;
    private int textColor;

    public TableTagHandler(Context context, int width, float size){

        // textSize starts at 16 but is overwritten by size before the paint is built, so the paint
        // always uses the passed size; color and typeface stay black and default.
        textSize = 16;
        textColor = Color.BLACK;
        typeface = Typeface.DEFAULT;

        this.context = context;
        this.tableWidth = width;
        this.textSize = size;

        //build text paint using the settings
        this.textPaint = new TextPaint();
        textPaint.setColor(textColor);
        // Giving linkColor the text color makes links inside cell text draw in the same color as
        // plain text.
        textPaint.linkColor = textColor;
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);

    }

    /**
     * This method builds a simple model of the html table. It uses the visitor
     * pattern to visit every node of the table
     *
     * @param tableNode the table
     * @return a table model
     */
    private TableModel buildTable(TagNode tableNode) {
        TableModel model = new TableModel();
        // The same HtmlSpanner renders each td's contents, so cell text keeps its spans.
        model.visitNode(tableNode, getSpanner());
        return model;
    }

    /**
     * A row's height is its tallest cell, laid out at columnWidth times colSpan minus 10 pixels of
     * padding, clamped at 0; for example columnWidth 133 and colspan 2 give a 256-pixel layout
     * width. An empty row measures 0.
     */
    private int measureHeight(List<TableCell> cells, int columnWidth) {
        int height = 0;

        if (cells.size() != 0) {

            for (TableCell cell : cells) {
                StaticLayout layout = new StaticLayout(cell.getText(),
                        textPaint, Math.max(0, columnWidth * cell.getColSpan() - 10),
                        cell.alignCenter ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
                if (layout.getHeight() > height){
                    height = layout.getHeight();
                }
            }
            return height;
        }
        return height;
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder spannableStringBuilder, int start, int end, SpanStack visitor) {
        //keep the table's html so that a click on the table can show it in a web view
        String tablehtml = null;
        String nodeName = node.getName();
        // Only a table node gets its HTML kept, with just its class attribute; the click span
        // below is added only when this is set.
        if (nodeName.equals("table")) {
            HtmlCleaner visitor2;
            visitor2 = getSpanner().getHtmlCleaner();
            visitor2.getInnerHtml(node);
            tablehtml = "<" + nodeName + (node.getAttributeByName("class") != null ? " class=\"" + node.getAttributeByName("class") + "\">" : " >") + visitor2.getInnerHtml(node) + "</" + nodeName + ">";
        }

        //make a table model
        TableModel table = buildTable(node);
        //make an array of booleans (which initializes as false by
        //default), representing the cells that are in use
        int[] sz = new int[2];
        sz[0] = table.rowCount;
        sz[1] = table.columnCount;
        // Array.newInstance with the two sizes yields boolean[rowCount][columnCount], all false.
        occupied = (boolean[][]) Array.newInstance(boolean.class, sz);

        int columnCount = table.columnCount;

        // With no td inside any tr, columnCount is 0 and nothing is appended or spanned.
        if (columnCount != 0) {
            // Integer division: a 400-pixel table with 3 columns gives 133-pixel columns, leaving
            // 1 pixel unused.
            int columnWidth = this.tableWidth / columnCount;

            //measure the height of each table row
            for (int i = 0; i < table.getRows().size(); i++) {
                TableRow2 r = table.getRows().get(i);
                // Heights must be set here, before any TableDrawable is made, because each
                // drawable copies its row height when constructed.
                r.height = measureHeight(r, columnWidth);
            }

            //set position and width of each cell
            int x;
            int y;
            int width;
            int row = -1;
            for (TableRow2 r : table.getRows()) {
                row++;
                for (int j = 0; j < r.size(); j++) {
                    TableCell c = r.get(j);


                    //set H position
                    int col = 0;
                    x = 0;
                    // The cell starts at the first column not already taken; x is col times
                    // columnWidth. If every slot is taken, col ends at columnCount and the width
                    // below stays 0.
                    while (col < columnCount && occupied[row][col]) {
                        col++;
                        x += columnWidth;
                    }

                    //set width, taking colspans into account
                    width = 0;
                    // Width grows one column per spanned slot, stopping at the last column: with 3
                    // columns of 133, a colspan-2 cell starting at col 1 gets x 133 and width 266,
                    // marking slots 1 and 2.
                    for (int d = col; d < col + c.getColSpan() && d < columnCount; d++) {
                        occupied[row][d] = true;
                        width += columnWidth;
                    }

                    //set height
                    y = r.height;

                    if (row >= 0){
                        for (int h = row + 1; h < row + c.getRowSpan() && h < table.getRows().size() && col < columnCount; h++) {
                            TableRow2 rs = table.getRows().get(h);
                            y += rs.height;
                            occupied[h][col] = true;
                        }
                    }

                    c.bottom = y;
                    c.left = x;
                    c.width = width;
                }
            }

            //do some stuff to setup drawing of table borders and cell content
            for (int i = 0; i < table.getRows().size(); i++) {
                TableRow2 row2 = table.getRows().get(i);
                // One object replacement character per row, so the ImageSpan shows each row's
                // drawable on its own line.
                spannableStringBuilder.append("\uFFFC");

                TableDrawable d = new TableDrawable(row2, table);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                ImageSpan span = new ImageSpan(d);
                // The span runs from start + i to the new end, the i-th placeholder when the
                // builder ended at start on entry.
                visitor.pushSpan(span, start + i, spannableStringBuilder.length());
            }

            //append an empty row and set spans for whole table
            spannableStringBuilder.append("\uFFFC");
            TableRow2 row2 = new TableRow2();
            Drawable d = new TableDrawable(row2, table);
            d.setBounds(0, 0, this.tableWidth, 1);
            spannableStringBuilder.setSpan(new ImageSpan(d), spannableStringBuilder.length() - 1, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Centering covers all the table's lines, the closing one included.
            spannableStringBuilder.setSpan(new AlignmentSpan() {
                @Override
                public Layout.Alignment getAlignment() {
                    return Layout.Alignment.ALIGN_CENTER;
                }
            }, start, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (!TextUtils.isEmpty(tablehtml)) {
                final String tableHtml = tablehtml;
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The kept HTML has &lt; and &gt; turned back into angle brackets
                            // before it is sent as the "html" extra; any failure is printed, not
                            // rethrown.
                            String html = tableHtml.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
                            Intent i = new Intent(context, WebViewActivity.class);
                            i.putExtra("html", html);
                            context.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Returns the attribute as a positive span, falling back to 1: " 3 " gives 3, while "0", "-2"
     * and "abc" all give 1.
     */
    private int parseSpan(String value) {
        try {
            int span = Integer.parseInt(value.trim());
            return span > 0 ? span : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Collects rows of cells and the grid size while walking the table; rowCount counts tr tags
     * and columnCount is the widest row's colspan total.
     */
    private class TableModel {
        private List<TableRow2> rows = new ArrayList<TableRow2>();

        private int rowCount;
        private int columnCount;
        private int currentRowWidth;

        public void addRow() {
            rows.add(new TableRow2());
        }

        public TableRow2 currentRow() {
            return this.rows.get(this.rows.size() - 1);
        }

        public List<TableRow2> getRows() {
            return rows;
        }

        public void addCell(TableCell cell) {
            if (this.rows.isEmpty()) {
                throw new IllegalStateException("No rows added yet");
            } else {
                this.currentRow().addCell(cell);
            }
        }

        public void visitNode(Object node, HtmlSpanner visitor) {
            if (node instanceof TagNode) {
                TagNode tag = (TagNode) node;
                String tagName = tag.getName();

                if (tagName.equals("td")) {
                    // The td contents are rendered to spans here and stored in the cell.
                    Spannable text = visitor.fromTagNode(tag, null);
                    int colSpan = 1;
                    int rowSpan = 1;

                    if (tag.hasAttribute("colspan")) {
                        colSpan = parseSpan(tag.getAttributeByName("colspan"));
                    }
                    // Only colspans add to the row width; columns held by rowspans from rows above
                    // are not counted.
                    this.currentRowWidth += colSpan;

                    if (tag.hasAttribute("rowspan")) {
                        rowSpan = parseSpan(tag
                                .getAttributeByName("rowspan"));
                    }

                    boolean alignCenter = false;

                    if (tag.hasAttribute("align")) {
                        alignCenter = tag.getAttributeByName("align").equals("center");
                    }

                    // A td before any tr makes addCell throw IllegalStateException; a later stray
                    // td joins the last row.
                    this.addCell(new TableCell(text, colSpan, rowSpan, alignCenter));
                } else if (tagName.equals("tr")) {

                    this.addRow();
                    for (Object n : tag.getAllChildren()) {
                        this.visitNode(n, visitor);
                    }

                    // columnCount keeps the widest row: rows of widths 2, 4 and 3 give 4.
                    if (this.currentRowWidth > this.columnCount) {
                        this.columnCount = this.currentRowWidth;
                    }

                    this.currentRowWidth = 0;
                    this.rowCount++;
                } else {
                    // Any other tag, th included, is only descended into; non-tag children such as
                    // text are skipped.
                    for (Object n : tag.getAllChildren()) {
                        this.visitNode(n, visitor);
                    }
                }
            }
        }
    }

    /**
     * A row's cells in document order plus the pixel height measured for them.
     */
    private class TableRow2 extends ArrayList<TableCell> {
        private int height;

        public void addCell(TableCell cell) {
            this.add(cell);
        }
    }

    /**
     * left, width and bottom are written during placement in handleTagNode and read back in
     * TableDrawable.draw.
     */
    private class TableCell {
        private Spanned text;
        private int colSpan;
        private int rowSpan;
        public int left;
        public int width;
        public int bottom;
        public boolean alignCenter;

        private TableCell(Spanned text, int colSpan, int rowSpan, boolean alignCenter) {
            this.text = text;
            this.colSpan = colSpan;
            this.rowSpan = rowSpan;
            this.alignCenter = alignCenter;
        }

        public int getColSpan() {
            return this.colSpan;
        }

        public int getRowSpan() {
            return this.rowSpan;
        }

        public Spanned getText() {
            return text;
        }
    }

    /**
     * Draws one table row; its height comes from the row and its width is the full table width.
     */
    private class TableDrawable extends Drawable {

        private int height;
        private Paint paint;
        private TableRow2 row;
        private TableModel table;
        private final int index;

        public TableDrawable(TableRow2 row, TableModel table) {
            this.row = row;
            this.height = row.height;
            this.table = table;
            this.index = table.getRows().indexOf(row);

            paint = new Paint();
            paint.setColor(textColor);
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void setAlpha(int i) {


        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {


        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }


        @Override
        public void draw(Canvas canvas) {

            for (int i = 0; i < row.size(); i++){
                TableCell cell = row.get(i);
                int left = cell.left;
                int width = cell.width;
                int bottom = cell.bottom;

                // The box is drawn from y 0 to the cell's bottom, which for a rowspan cell exceeds
                // this drawable's intrinsic height.
                canvas.drawLine(left, 0, left + width, 0, this.paint);
                canvas.drawLine(left + width, 0, left + width, bottom, this.paint);
                canvas.drawLine(left + width, bottom, left, bottom, this.paint);
                canvas.drawLine(left, bottom, left, 0, this.paint);

                // Laying out at width minus 10 and shifting by left plus 5 leaves 5 pixels of
                // padding on each side.
                StaticLayout layout = new StaticLayout(cell.getText(),
                        textPaint, Math.max(0, width - 10), cell.alignCenter ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1f, 0, true);

                int contentHeight = 0;

                // Centered cells, or cells spanning every row, are offset vertically by half the
                // spare height: bottom 60 and text height 20 give 20; a negative result is clamped
                // to 0.
                if (cell.alignCenter || cell.getRowSpan() == table.getRows().size()) {
                    contentHeight = (bottom - layout.getHeight()) / 2;
                    if (contentHeight < 0) {
                        contentHeight = 0;
                    }
                }

                canvas.translate(left + 5, contentHeight);
                layout.draw(canvas);
                // Undoing the shift restores the canvas origin before the next cell is drawn.
                canvas.translate(-left - 5, -contentHeight);
            }

        }


        @Override
        public int getIntrinsicHeight() {
            return this.height;
        }

        @Override
        public int getIntrinsicWidth() {
            return tableWidth;
        }

    }




    @Override
    public boolean rendersContent(){
        return true;
    }

}
