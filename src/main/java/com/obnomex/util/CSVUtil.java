/*
 * Splits CSV text into rows of string fields, either from a stream read line by line or from one
 * string split at line breaks. Both feed each line to parseLine, which scans characters with a
 * small quote state machine and returns null when parsing throws.
 */
package com.obnomex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

public class CSVUtil
{
	/**
	 * Reads until the end of the stream; lines that parseLine cannot handle are reported on stderr
	 * and left out. The stream is not closed here, so the caller keeps ownership.
	 */
	public static List<String[]> parse(InputStream istream, String encoding)
			throws IOException
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(istream, encoding));

		Vector<String[]> result = new Vector<String[]>();
		String line;
		String[] fields;
		for (;;)
		{
			line = r.readLine();
			if (line == null)
				break;

			fields = parseLine(line);
			if (fields != null)
				result.add(fields);
			else
				System.err.println("[CSVUtil]Failed to parse line: " + line);
		}

		return result;
	}

	public static List<String[]> parse(String source)
	{
		Vector<String[]> result = new Vector<String[]>();

		// Treats a run of newlines, with an optional carriage return before it, as one separator,
		// so blank lines vanish. An empty source still yields one row holding one empty field, and
		// each row is added as returned, null included.
		final String[] lines = source.split("[\r]*?[\n]+");
		for (int i = 0; i < lines.length; i++)
			result.add(parseLine(lines[i]));

		return result;
	}

	public static String[] parseLine(String line)
	{
		String[] result = null;

		try
		{
			StringBuilder sb = new StringBuilder();
			boolean insideQuotes = false;
			Vector<String> tmpResult = new Vector<String>();
			char c;
			for (int i = 0; i < line.length(); i++)
			{
				c = line.charAt(i);

				if (insideQuotes)
				{
					// Inside quotes, a backslash before the quote or a doubled quote stands for a
					// literal quote; for example "a\"b" and "a""b" both give a"b.
					if (c == '"')
					{
						if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\\')
						{
							sb.setCharAt(sb.length() - 1, c);
						}
						else
						{
							if (i < (line.length() - 1) && (line.charAt(i + 1) == '"'))
							{
								sb.append(c);
								i++;
							}
							else
							{
								insideQuotes = false;

								tmpResult.add(sb.toString());
								sb.setLength(0);
							}
						}
					}
					else
					{
						sb.append(c);
					}
				}
				else
				{
					if (c == ',')
					{
						if (sb.length() > 0)
						{
							tmpResult.add(sb.toString());
							sb.setLength(0);
						}
						else
						{
							// A comma right after another comma yields an empty field, so a,,b
							// gives a, "", b. A comma after a closing quote adds nothing, because
							// that quote already stored the field.
							if (i > 0 && line.charAt(i - 1) == ',')
								tmpResult.add("");
						}
					}
					else if (c == '"')
					{
						// A quote met mid-field joins the quoted text onto what is already
						// buffered, so ab"c" gives abc.
						insideQuotes = true;
					}
					else
					{
						sb.append(c);
					}
				}
			}

			// The last buffer is added unless a closing quote ended the line, so "a," gives a, ""
			// and an empty line gives one "".
			if (insideQuotes || !line.endsWith("\""))
				tmpResult.add(sb.toString());
			sb.setLength(0);
			result = new String[tmpResult.size()];
			tmpResult.copyInto(result);
		}
		catch (Throwable t)
		{
		}

		return result;
	}

}
