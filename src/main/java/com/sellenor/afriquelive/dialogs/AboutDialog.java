package com.sellenor.afriquelive.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import com.sellenor.africanews.R;
import com.sellenor.afriquelive.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AboutDialog extends Dialog {
	
	/**
	 * Static, so readRawTextFile uses the application context of the most recently built dialog and needs one
	 * to have been constructed.
	 */
	private static Context mContext;

	public AboutDialog(Context context) {
		super(context);
		mContext = context.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle state){
		setContentView(R.layout.about);		

		GregorianCalendar gc = new GregorianCalendar();
		int year = gc.get(Calendar.YEAR);

		Typeface tf_obj = Typeface.createFromAsset(mContext.getAssets(), "fonts/Light.ttf");

		TextView tv;

		// Charge les licences ..
		tv = (TextView) findViewById(R.id.legal_text);
		tv.setText(AboutDialog.readRawTextFile(R.raw.legal));	

		tv = (TextView) findViewById(R.id.info_text);
		// The info resource is a format string that takes the release version and then the current
		// year. The result is rendered as HTML.
		tv.setText(Html.fromHtml(String.format(AboutDialog.readRawTextFile(R.raw.info), Utils.getReleaseVersion(mContext), year)));		
		tv.setTypeface(tf_obj);
		tv.setLinkTextColor(Color.parseColor("#878787"));
		Linkify.addLinks(tv, Linkify.ALL);
	}

	/**
	 * Lis le fichier text a partir de son id raw
	 * @param resId		L'id raw du contenu.
	 * @return	Le contenu sous forme de String.
	 */
	public static String readRawTextFile(int resId)
	{
		InputStream inputStream 	= mContext.getResources().openRawResource(resId);
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();
		try {
			// readLine strips line breaks, so the lines are joined with no separator. A read
			// failure returns null instead of partial text.
			while (( line = buffreader.readLine()) != null) {
				text.append(line);            
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				buffreader.close();
			} catch (IOException e) {
				// ignore
			}
		}
		return text.toString();
	}
}
