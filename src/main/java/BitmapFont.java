import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private Font font;
    private int color;
    private int baseline;
    private boolean shadowed;
    private int padding;
    private int height;
    private int spacing;
    private Screen glyphSheet;
    private int glyphCount;
    private int[] charCodes;
    private int[] charIndexes;
    private short[] glyphOffsetX;
    private short[] glyphOffsetY;
    private byte[] glyphWidths;
    private byte[] glyphHeights;
    private byte[] glyphLeftBearings;
    private byte[] glyphTopBearings;
    private byte[] glyphAdvances;
    private byte[] extraAdvances;
    private byte[] extraWidths;

    public BitmapFont(long fontSpec) {
        // Top 24 bits all set: system font, lower bits pack color, padding, line gap, shadow, face, style and size
        if ((fontSpec & ~0xffffffffffL) == -1099511627776L) {
            Font systemFont = Font.getFont((int) (fontSpec & 0x60L), (int) (fontSpec & 7L), (int) (fontSpec & 0x18L));
            this.font = systemFont;
            this.color = (int) ((fontSpec & 0xffffff0000L) >> 16);
            this.padding = (int) ((fontSpec & 0xf000L) >> 12);
            this.shadowed = (fontSpec & 0x80L) != 0L;
            this.height = systemFont.getHeight() + ((int) ((fontSpec & 0xf00L) >> 8)) + this.padding;
            this.baseline = systemFont.getBaselinePosition() + this.padding;
            return;
        }
        // Otherwise the high word is the glyph image resource and the low word the metrics resource
        load((int) (fontSpec >>> 32), (int) fontSpec);
    }

    private void load(int imageId, int dataId) {
        try {
            this.glyphSheet = new Screen(Screen.loadBytes(imageId));
            DataInputStream dis = new DataInputStream(Screen.openStream(dataId));
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            this.baseline = dis.readUnsignedByte();
            this.height = dis.readUnsignedByte();
            this.spacing = dis.readByte();
            dis.readByte();
            int asciiCount = dis.readUnsignedShort();
            int extraCount = dis.readUnsignedShort();
            this.glyphCount = asciiCount + extraCount;
            this.charCodes = new int[this.glyphCount];
            this.charIndexes = new int[this.glyphCount];
            this.glyphOffsetX = new short[asciiCount];
            this.glyphOffsetY = new short[asciiCount];
            this.glyphWidths = new byte[asciiCount];
            this.glyphHeights = new byte[asciiCount];
            this.glyphLeftBearings = new byte[asciiCount];
            this.glyphTopBearings = new byte[asciiCount];
            this.glyphAdvances = new byte[asciiCount];
            this.extraAdvances = new byte[extraCount];
            this.extraWidths = new byte[extraCount];
            char[] asciiChars = dis.readUTF().toCharArray();
            for (int i = 0; i < asciiCount; i++) {
                this.glyphOffsetX[i] = dis.readShort();
                this.glyphOffsetY[i] = dis.readShort();
                this.glyphWidths[i] = dis.readByte();
                this.glyphHeights[i] = dis.readByte();
                this.glyphLeftBearings[i] = dis.readByte();
                this.glyphTopBearings[i] = dis.readByte();
                this.glyphAdvances[i] = dis.readByte();
                dis.readByte();
            }
            char[] extraChars = dis.readUTF().toCharArray();
            for (int i = 0; i < extraCount; i++) {
                this.extraAdvances[i] = dis.readByte();
                this.extraWidths[i] = dis.readByte();
            }
            dis.close();
            // Merge both sorted character lists into one lookup table;
            // positive index: drawn glyph, negative index: advance-only glyph
            int j = 0;
            int ai = 0;
            int ei = 0;
            while (ai < this.glyphCount) {
                if (ei != extraCount && (j >= asciiCount || asciiChars[j] >= extraChars[ei])) {
                    this.charIndexes[ai] = -ei - 1;
                    this.charCodes[ai] = extraChars[ei];
                    ei++;
                    ai++;
                    continue;
                }
                this.charIndexes[ai] = j + 1;
                this.charCodes[ai] = asciiChars[j];
                j++;
                ai++;
            }
        } catch (Exception ex) {
        }
    }

    private int findGlyph(char c) {
        int idx = Screen.binarySearch(this.charCodes, c, -1, this.glyphCount - 1);
        return idx >= 0 ? this.charIndexes[idx] : 0;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getStringWidth(String str) {
        int length = str.length();
        int width = 0;
        if (this.font != null) {
            return this.font.substringWidth(str, 0, length);
        }
        if (str == null) {
            return 0;
        }
        for (int i = 0; i < length; i++) {
            width += getCharWidth(str.charAt(i));
        }
        return width;
    }

    public final int getCharWidth(char c) {
        if (this.font != null) {
            return this.font.charWidth(c);
        }
        if (c == 1) {
            return 0;
        }
        if (c == 2) {
            return 1;
        }
        int index = findGlyph(c);
        if (index > 0) {
            return (this.glyphAdvances[index - 1] + this.spacing);
        }
        if (index < 0) {
            return this.extraWidths[-1 - index];
        }
        return 0;
    }

    public final int getCharsWidth(char[] chars, int offset, int length) {
        int totalWidth = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            totalWidth += getCharWidth(chars[i]);
        }
        return totalWidth;
    }

    public final int getCharsWidth(char[] chars) {
        return getCharsWidth(chars, 0, chars.length);
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawChars(g, text.toCharArray(), 0, text.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
    }

    public final void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y,
                                int clipX, int clipY, int clipW, int clipH, int anchor) {
        int drawY;
        if (length > 0 && chars[offset] == 3 && Screen.lowMemoryLevel >= 6) {
            return;
        }
        Screen.beginDraw(g);
        try {
            drawY = y + this.padding;
            if (this.font != null) {
                int width = getCharsWidth(chars, offset, length);
                if ((anchor & 1) > 0) {
                    x -= width >> 1;
                } else if ((anchor & 8) > 0) {
                    x -= width;
                }
                if ((anchor & 32) > 0) {
                    drawY -= this.height;
                }
                if ((anchor & 64) > 0) {
                    drawY -= this.baseline;
                } else if ((anchor & 2) > 0) {
                    drawY -= this.height >> 1;
                }
                g.setFont(this.font);
                if (this.shadowed) {
                    int oldColor = g.getColor();
                    g.setColor(0);
                    g.drawChars(chars, offset, length, x + 1, drawY + 1, 20);
                    g.setColor(oldColor);
                }
                if (this.color != 16777214) {
                    g.setColor(this.color);
                }
                g.drawChars(chars, offset, length, x, drawY, 20);
            } else {
                int width = getCharsWidth(chars, offset, length);
                if ((anchor & 1) != 0) {
                    x -= width >> 1;
                } else if ((anchor & 8) != 0) {
                    x -= width;
                }
                if ((anchor & 32) != 0) {
                    drawY -= this.height;
                } else if ((anchor & 64) != 0) {
                    drawY -= this.baseline;
                } else if ((anchor & 2) > 0) {
                    drawY -= this.height >> 1;
                }
                int end = offset + length;
                for (int i = offset; i < end; i++) {
                    if (chars[i] != 1) {
                        if (chars[i] == 2) {
                            x++;
                        } else {
                            int index = findGlyph(chars[i]);
                            if (index > 0) {
                                index--;
                                int gWidth = this.glyphWidths[index];
                                int gHeight = this.glyphHeights[index];
                                int lsb = this.glyphLeftBearings[index];
                                int tsb = this.glyphTopBearings[index];
                                int advance = this.glyphAdvances[index];
                                int drawX = x + lsb;
                                int drawYPos = drawY + tsb;
                                int cx = Math.max(drawX, clipX);
                                int cy = Math.max(drawYPos, clipY);
                                int cw = (clipW < 0 ? drawX + gWidth : Math.min(drawX + gWidth, clipX + clipW)) - cx;
                                int ch = (clipH < 0 ? drawYPos + gHeight : Math.min(drawYPos + gHeight, clipY + clipH)) - cy;
                                if (cw > 0 && ch > 0) {
                                    g.setClip(cx, cy, cw, ch);
                                    this.glyphSheet.paint(g, (x + lsb) - this.glyphOffsetX[index], (drawY + tsb) - this.glyphOffsetY[index]);
                                }
                                x += advance + this.spacing;
                            } else if (index < 0) {
                                x += this.extraWidths[-1 - index];
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        Screen.endDraw(g);
    }

    public final char[][] wrapText(String str, int maxWidth) {
        int i = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int breakPos = 0;
        int charCount = str.length();
        StringBuffer breakPositions = new StringBuffer(200);
        StringBuffer lineLengths = new StringBuffer(200);
        StringBuffer lineWidths = new StringBuffer(200);
        char[] chars = str.toCharArray();
        while (i < charCount) {
            char c = chars[i];
            switch (c) {
                case '\u0003':
                case '\u000b':
                case '\f':
                    // Control characters at the start of a line are skipped
                    if (lineWidth == 0) {
                        i++;
                        continue;
                    }
                case ' ':
                    breakPos = i;
                    break;
                case '\n':
                    breakPositions.append((char) lineStart);
                    lineLengths.append((char) (i - lineStart));
                    lineWidths.append((char) lineWidth);
                    lineWidth = 0;
                    i++;
                    breakPos = i;
                    lineStart = i;
                    continue;
                default:
                    break;
            }
            int oldLineWidth = lineWidth;
            lineWidth += getCharWidth(c);
            if (lineWidth >= maxWidth) {
                breakPositions.append((char) lineStart);
                if (lineStart == breakPos) {
                    lineWidths.append((char) oldLineWidth);
                    lineLengths.append((char) (i - lineStart));
                    breakPos = i;
                    lineWidth = getCharWidth(c);
                } else {
                    lineWidths.append((char) getCharsWidth(chars, lineStart, breakPos - lineStart));
                    lineLengths.append((char) (breakPos - lineStart));
                    if (chars[breakPos] == ' ') {
                        breakPos++;
                    }
                    lineWidth = getCharsWidth(chars, breakPos, (i + 1) - breakPos);
                }
                lineStart = breakPos;
            }
            i++;
        }
        if (charCount - lineStart > 0) {
            breakPositions.append((char) lineStart);
            lineLengths.append((char) (charCount - lineStart));
            lineWidths.append((char) getCharsWidth(chars, lineStart, charCount - lineStart));
        }
        return new char[][]{chars, breakPositions.toString().toCharArray(), lineLengths.toString().toCharArray(), lineWidths.toString().toCharArray()};
    }
}
