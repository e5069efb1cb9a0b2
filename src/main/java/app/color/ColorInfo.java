package app.color;

import android.graphics.Color;

public final class ColorInfo {

	public long colorId = 0;
	public String label = ""; // color name
	public int index;
    public String tag= "";


    /**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		return "Color = " + colorId + " : " + label + " : " + index + " : "
                + tag;
	}

	public ColorInfo() {
		colorId = 0;
		label = "";
		index = 0;
        tag = "";
	}

    // Formats the RGB components of a color as #RRGGBB, ignoring alpha.
    public static String formatColorHex(int colorInt){
        // Color.red/green/blue each return 0 to 255, so %02X always gives two uppercase hex
        // digits; alpha is dropped, e.g. 0x80FF0A05 becomes #FF0A05.
        return String.format("#%02X%02X%02X", Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt));
    }

}
