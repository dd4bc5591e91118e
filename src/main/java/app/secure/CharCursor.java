package app.secure;

/** Walks a string one code point at a time, so a surrogate pair comes back as one value. */
public class CharCursor {
    private final String text;
    private int position;

    public CharCursor(String text) {
        this.text = text;
    }

    public boolean hasNext() {
        return position < text.length();
    }

    public int nextChar() {
        int codePoint = text.codePointAt(position);
        position += Character.charCount(codePoint);
        return codePoint;
    }
}
