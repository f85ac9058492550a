/*
 * Groups the text-to-HTML helpers and simple dialogs used by the reading screens. The static
 * methods show alert dialogs. The shared instance parses the app's tagged content strings and
 * wraps text in an HTML page. parsingWaveTimeText turns wavetime tags into tappable voice links
 * whose URL format matches what ConversationPageFragment intercepts, and it also reports an
 * overall time range. parsingVocContent pulls the kanzi, nos and trl fields and a time range out
 * of a vocabulary entry. The two formulate methods build the HTML page with an inline style block
 * that combines the SydWrapper CSS with a font-size percentage.
 */
package com.ixterex.minnajapanreg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixterex.utility.SydWrapper;

import java.util.ArrayList;

public class GlobalHelper
{
	/**
	 * Created eagerly; the class keeps no instance state, so every caller can share it.
	 */
	private static GlobalHelper _sharedInstance = new GlobalHelper();

	public static GlobalHelper getSharedInstance()
	{
		return _sharedInstance;
	}
	
	public static void showMessage(Context context, int stringId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(stringId);
		// Not cancelable, so back or an outside tap does not close it; only the OK button
		// dismisses it.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public static void showMessageString(Context context, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Unlike the two methods above, this dialog stays cancelable; a title is set only when it is
	 * non-empty, so null or an empty string gives an untitled dialog.
	 */
	public static void showAlertMessage(Context context, String message, String title)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && title.length() > 0)
        {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns three strings: the rewritten text, the begin millisecond of the first wavetime tag,
     * and the end millisecond of the last fully parsed one; null input returns null.
     */
    public ArrayList<String> parsingWaveTimeText(String contentText)
	{
		if (contentText == null)
			return null;
		StringBuilder basicText = new StringBuilder();
        double beginTime = 0;
		double endTime = 0;
		boolean beginTimeFlag = true;

		// parsing content text
        int pos = 0;
		int nextPos;
		// Each pass copies the plain text before the next '<', then handles one tag and advances
		// pos past it; the text after the last tag is added once the loop ends.
		while ((nextPos = contentText.indexOf("<", pos)) >= 0)
		{
			// append no-wavetime text and icon
			CharSequence seq = contentText.subSequence(pos, nextPos);
			basicText.append(seq);

			if (contentText.startsWith("<wavetime=", nextPos))
			{
				int beginIndex = nextPos + "<wavetime=".length();
				int rhPos;
				int minute;
				int second;
				int tenthSecond;
				// parsing begin time
				nextPos = contentText.indexOf(":", beginIndex);
				if (nextPos > 0)
				{
					minute = Integer.valueOf(contentText.substring(beginIndex, nextPos));
					beginIndex = nextPos+1;
					nextPos = contentText.indexOf(":", beginIndex);
					if (nextPos > 0)
					{
						second = Integer.valueOf(contentText.substring(beginIndex, nextPos));
						beginIndex = nextPos+1;
						nextPos = contentText.indexOf("-", beginIndex);
						if (nextPos > 0)
						{
							tenthSecond = Integer.valueOf(contentText.substring(beginIndex, nextPos));
							// A tag written as <wavetime=1:05:5-1:08:0> gives begin = 60*1 + 5 +
							// 5*0.1 = 65.5 seconds and, below, end = 68.0 seconds.
							double begin = 60*minute + second + tenthSecond*0.1f;
							// Only the first tag sets beginTime, while endTime is overwritten by
							// every complete tag, so the pair spans the first tag's start to the
							// last tag's end.
							if (beginTimeFlag)
							{
								beginTime = begin;
								beginTimeFlag = false;
							}
							// parsing end time
							beginIndex = nextPos+1;
							nextPos = contentText.indexOf(":", beginIndex);
							if (nextPos > 0)
							{
								minute = Integer.valueOf(contentText.substring(beginIndex, nextPos));
								beginIndex = nextPos+1;
								nextPos = contentText.indexOf(":", beginIndex);
								if (nextPos > 0)
								{
									second = Integer.valueOf(contentText.substring(beginIndex, nextPos));
									beginIndex = nextPos+1;
									nextPos = contentText.indexOf(">", beginIndex);
									if (nextPos > 0)
									{
										tenthSecond = Integer.valueOf(contentText.substring(beginIndex, nextPos));
										endTime = 60*minute + second + tenthSecond*0.1f;
										nextPos += ">".length();

										// append link
										String format = "<a href=\"voctime://mebook/?%d#%d\"><img src=\"content_bt_voice01.png\" width=\"40pt\" ></a>";
										String voiceLink = String.format(format, (int)(begin*1000), (int)(endTime*1000));
										basicText.append(voiceLink);
									}
								}
							}
						}
					}
				}
				// on a malformed tag, resume after the last parsed field
				if (nextPos < 0)
				{
					// If a field separator was missing, the scan resumes right after the last
					// field that was read, so the loop still moves forward.
					nextPos = beginIndex;
				}
				// Text between the opening tag and </wavetime> is skipped rather than copied, so
				// the voice link replaces it; without a closing tag, scanning continues right
				// after the opening tag.
				rhPos = contentText.indexOf("</wavetime>", nextPos);
				if (rhPos > 0)
				{
					nextPos = rhPos + "</wavetime>".length();
				}
                pos = nextPos;
			}
			else
			{
				// Any other tag is copied through unchanged up to its '>'; if no '>' follows, only
				// the '<' is copied and scanning continues after it.
				int rhPos = nextPos + "<".length();
				int tempPos = contentText.indexOf(">", nextPos);
				if (tempPos > 0)
				{
					rhPos = tempPos + ">".length();
				}
				seq = contentText.substring(nextPos, rhPos);
				basicText.append(seq);
				pos = rhPos;
			}
		}
		basicText.append(contentText.substring(pos));

		ArrayList<String> result = new ArrayList<>();
		result.add(basicText.toString());
        // With no wavetime tags both values stay 0, giving "0" and "0".
        String sBegin = String.format("%d", (int)(beginTime*1000));
        String sEnd = String.format("%d", (int)(endTime*1000));
        result.add(sBegin);
        result.add(sEnd);

		return result;
	}

	/**
	 * Returns begin millisecond, end millisecond, kanzi text, nos text and trl text in that order;
	 * missing fields come back as empty strings, and untagged text is dropped.
	 */
	public ArrayList<String> parsingVocContent(String vocContent)
	{
		if (vocContent == null)
			return null;
		String kanziText = "";
		String nosText = "";
		String trlText = "";
		boolean beginTimeFlag = true;
		double beginTime = 0;
        double endTime = 0;

		// parsing content text
        int pos = 0;
		int nextPos;
		// Unlike parsingWaveTimeText, nothing outside the recognised tags is collected; the loop
		// only advances pos and records field values.
		while ((nextPos = vocContent.indexOf("<", pos)) >= 0)
		{
			if (vocContent.startsWith("<wavetime=", nextPos))
			{
				int beginIndex = nextPos + "<wavetime=".length();
				int rhPos;
                int minute;
                int second;
                int tenthSecond;
				// parsing begin time
				nextPos = vocContent.indexOf(":", beginIndex);
				if (nextPos > 0)
				{
					minute = Integer.valueOf(vocContent.substring(beginIndex, nextPos));
					beginIndex = nextPos+1;
					nextPos = vocContent.indexOf(":", beginIndex);
					if (nextPos > 0)
					{
						second = Integer.valueOf(vocContent.substring(beginIndex, nextPos));
						beginIndex = nextPos+1;
						nextPos = vocContent.indexOf("-", beginIndex);
						if (nextPos > 0)
						{
							tenthSecond = Integer.valueOf(vocContent.substring(beginIndex, nextPos));
							double begin = 60*minute + second + tenthSecond*0.1f;
							if (beginTimeFlag)
							{
								beginTime = begin;
								beginTimeFlag = false;
							}
							beginIndex = nextPos+1;
							nextPos = vocContent.indexOf(":", beginIndex);
							if (nextPos > 0)
							{
								minute = Integer.valueOf(vocContent.substring(beginIndex, nextPos));
								beginIndex = nextPos+1;
								nextPos = vocContent.indexOf(":", beginIndex);
								if (nextPos > 0)
								{
									second = Integer.valueOf(vocContent.substring(beginIndex, nextPos));
									beginIndex = nextPos+1;
									nextPos = vocContent.indexOf(">", beginIndex);
									if (nextPos > 0)
									{
                                        tenthSecond = Integer.valueOf(vocContent.substring(beginIndex, nextPos));
                                        endTime = 60*minute + second + tenthSecond*0.1f;
                                        nextPos += ">".length();
                                    }
								}
							}
						}
					}
				}
				// on a malformed tag, resume after the last parsed field
				if (nextPos < 0)
				{
					nextPos = beginIndex;
				}
				rhPos = vocContent.indexOf("</wavetime>", nextPos);
				if (rhPos > 0)
				{
					nextPos = rhPos + "</wavetime>".length();
				}
                pos = nextPos;
			}
			else if (vocContent.startsWith("<kanzi>", nextPos))
			{
				// A later kanzi, nos or trl element overwrites an earlier one, so the last
				// occurrence wins; an unclosed element leaves the field unchanged and scanning
				// continues after its opening tag.
				nextPos += "<kanzi>".length();
				int rhPos = vocContent.indexOf("</kanzi>", nextPos);
				if (rhPos > 0)
				{
					kanziText = vocContent.substring(nextPos, rhPos);
					nextPos = rhPos + "</kanzi>".length();
				}
                pos = nextPos;
			}
			else if (vocContent.startsWith("<nos>", nextPos))
			{
				nextPos += "<nos>".length();
				int rhPos = vocContent.indexOf("</nos>", nextPos);
				if (rhPos > 0)
				{
                    nosText = vocContent.substring(nextPos, rhPos);
					nextPos = rhPos + "</nos>".length();
				}
                pos = nextPos;
			}
			else if (vocContent.startsWith("<trl>", nextPos))
			{
				nextPos += "<trl>".length();
				int rhPos = vocContent.indexOf("</trl>", nextPos);
				if (rhPos > 0)
				{
                    trlText = vocContent.substring(nextPos, rhPos);
					nextPos = rhPos + "</trl>".length();
				}
                pos = nextPos;
			}
			else
			{
				// Unknown tags are skipped up to their '>', or past the single '<' if none
				// follows.
				int rhPos = nextPos + "<".length();
				int tempPos = vocContent.indexOf(">", nextPos);
				if (tempPos > 0)
				{
					rhPos = tempPos + ">".length();
				}
                pos = rhPos;
			}
		}

		// The times come first here, while parsingWaveTimeText puts its text first, so callers
		// must index the two results differently.
		ArrayList<String> result = new ArrayList<>();
        String sBegin = String.format("%d", (int)(beginTime*1000));
        String sEnd = String.format("%d", (int)(endTime*1000));
        result.add(sBegin);
        result.add(sEnd);
        result.add(kanziText);
        result.add(nosText);
        result.add(trlText);

		return result;
	}
	
	public String formulateWebText(String contentText, int fontSizePercent)
	{
        // formulate css style text
        SydWrapper sydWrapper = SydWrapper.getSharedInstance();
        String cssStyleData = sydWrapper.getCssStyleData();
        // CRLF pairs are removed from the CSS and the content so the generated page has no Windows
        // line breaks.
        String formulatedCSSStyle = cssStyleData.replace("\r\n", "");
        // %% produces a literal percent sign, so 140 becomes font-size:140%.
        String styleText = String.format("<style type=\"text/css\">body{font-size:%d%%;" +
                "line-height:130%%;background-color:transparent;}%s</style>",
                fontSizePercent, formulatedCSSStyle);

		// Null content gives an empty body, so the caller still gets a valid, styled blank page.
		if (contentText == null)
			contentText = "";
		String replacedContentText = contentText.replace("\r\n", "");
		String formattedText = String.format("<html><head>%s</head><body>", styleText)
									+ replacedContentText + "</body></html>";

		return formattedText;
	}

    public String formulateWebTextWithOptions(String contentText, int fontSizePercent,
													boolean showExtension, boolean showChinese)
    {
        SydWrapper sydWrapper = SydWrapper.getSharedInstance();

        // formulate css style text
		StringBuilder result = new StringBuilder();
        String cssStyleData = sydWrapper.getCssStyleData();
        String formulatedCSSStyle = cssStyleData.replace("\r\n", "");
		// Rules added after the base CSS hide the extension boxes when the option is off.
		if (!showExtension)
		{
			formulatedCSSStyle += ".dialogue .box20{display:none;} .dialogue .vocbg, .dialogue .box01{display:none;}";
		}
		// Both options hide .dialogue .box20, so that box shows only when extension and Chinese
		// are both on.
		if (!showChinese)
		{
			formulatedCSSStyle += ".dialogue .box20{display:none;} .dialogue .trl{display:none;}";
		}
        String styleText = String.format("<style type=\"text/css\">body{font-size:%d%%;" +
                        "line-height:130%%;background-color:transparent;}%s</style>",
						fontSizePercent, formulatedCSSStyle);
        String replacedContentText = contentText.replace("\r\n", "");

		result.append(String.format("<html><head>%s</head><body>", styleText));
		result.append(replacedContentText);
		result.append("</body></html>");

        return result.toString();
    }

}
