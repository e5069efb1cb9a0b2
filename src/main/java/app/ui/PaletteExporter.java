/*
 * Builds an HTML report of a color palette, writes it to storage and shares it. buildHtmlReport
 * puts one template-filled card per color between a header asset and a footer asset. Its result
 * can go to saveHtmlFile, which returns null for null HTML. The returned File can go to shareFile,
 * which exposes it through a FileProvider. Failures inside their try blocks are reported with
 * toasts or stack traces instead of being thrown.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.color.ColorInfo;
import app.text.Strings;

import com.velvovik.colormeter.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public final class PaletteExporter {
	public Context context = null;
	
	public PaletteExporter(Context context) {
		this.context = context;
	}

	/**
	 * Saves the palette in html format.
	 */
	public static File saveHtmlFile(Context context, String html, String date) {
		File out = null;
		if (html == null) {
			return null;
		}

		final String externalStoragePath = context.getExternalFilesDir(null).toString();

		final File file_dir = new File(
			Strings.concat(externalStoragePath, "/ColorMeter/data/"));
		file_dir.mkdirs();
        // The file is named palette_colormeter_ plus the date text plus .html, under
        // ColorMeter/data in the app's external files directory.
        final String filename = "palette_colormeter_"+ date + ".html";

		File file = new File(file_dir, filename);

		// The stream opens in append mode, so a second save with the same date adds its report to
		// the end of the same file.
		try (FileOutputStream stream = new FileOutputStream(file, true)) {
			OutputStreamWriter osw = new OutputStreamWriter(stream);
			osw.write(html);
			osw.close();
			Toast.makeText(context, "Html file saved as  " + filename,
					Toast.LENGTH_LONG).show();
			// out is set only after the write and close succeed, so any exception leaves the
			// return value null.
			out = file;
		} catch (FileNotFoundException e) {
			Toast.makeText(context, "Can't save file, check your storage.",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(context,
					"Can't save file, check your storage space.",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (Exception e) {
			Toast.makeText(context, "Can't save file, check your storage.",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		return out;
	}
	
	/**
	 * Sends the file through other applications.
     * @param context   Context used to resolve the file provider and resources.
     * @param file      File to send.
	 */
	public static void shareFile(Context context, File file) {
		try {
			// The authority string has to match a FileProvider declared in the app's manifest, or
			// getUriForFile throws and the catch shows a toast.
			Uri path = 
					FileProvider.getUriForFile(context, "com.velvovik.colormeter.provider", file);
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.putExtra(
					Intent.EXTRA_SUBJECT,
					context.getResources().getString(R.string.app_name)
							+ " Color Palette");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
			emailIntent.putExtra(
					Intent.EXTRA_TEXT,
					context.getResources().getString(
							R.string.share_palette_email));
			emailIntent.putExtra(Intent.EXTRA_STREAM, path);
			context.startActivity(Intent.createChooser(emailIntent, "Send "
					+ context.getResources().getString(R.string.app_name)
					+ " Color Palette"));
		} catch (Exception e) {
			Toast.makeText(context, "Can't share the file, check your storage space.", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

	}

	public final String buildHtmlReport(Context context, List palettelist){
		try {
			String html = "";
			InputStream is = context.getAssets().open("palette_header.html");
			// Each asset is read into a buffer sized by available() with one read call and decoded
			// with the platform default charset.
			byte buffer[] = new byte[is.available()];
			is.read(buffer);
			html = new String(buffer);
			is.close();
			// footer
			is = context.getAssets().open("palette_footer.html");
			buffer = new byte[is.available()];
			is.read(buffer);
			String footer = new String(buffer);
			is.close();
			for (int i = 0; i < palettelist.size(); i++) {
				// Each list element must be a ColorInfo, whose index holds the packed color int.
				int value = ((ColorInfo) palettelist.get(i)).index;

				final String c = ColorInfo.formatColorHex(value);
				// The template receives the hex text twice, then red, green and blue as decimal
				// strings; 0xFF336699 gives 51, 102 and 153.
				html +=
						String.format(this.context.getResources().getString(R.string
								.palette_report_template), c, c, String.valueOf(Color.red(value)),
							String.valueOf(Color.green(value)), String.valueOf(Color.blue(value)));
				// this adds the look for the color card
			}	
			html += footer;
			// add footer
			
			return html;
		} catch (IOException e) {
			e.printStackTrace();
			// If an asset cannot be opened or read, the method returns null, which saveHtmlFile
			// also turns into a null result.
			return null;
		}
	}
}
