/*
 * Wraps a Reader in a circular character buffer that records the line and column of every
 * character read, so a tokenizer can mark where a token starts, read ahead, step back and then
 * fetch the token's text and position. beginToken marks the start of a token, and readChar either
 * replays characters that were stepped back over or pulls new ones through fillBuff. fillBuff
 * either wraps the buffer or grows it, so the span from tokenBegin to bufferPosition is never
 * overwritten. getImage, getSuffix and adjustBeginLineColumns all read that span, including when
 * it wraps past the end of the arrays.
 */
package com.torberex.pxml.stylesheet.css2parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class SimpleCharStream
{
	public static final boolean staticFlag = false;
	/**
	 * Capacity of buffer, lineBuffer and columnBuffer, which always have the same length;
	 * expandBuff adds 2048 each time it runs.
	 */
	int bufferSize;
	/**
	 * Exclusive limit for the next read into buffer; it is kept below bufferSize when reading
	 * further would overwrite the current token.
	 */
	int available;
	/**
	 * Index of the first character of the current token; beginToken sets it to -1 while it reads,
	 * so fillBuff can treat the whole buffer as free.
	 */
	int tokenBegin;
	/**
	 * Index of the character most recently returned; -1 means nothing has been read yet.
	 */
	public int bufferPosition = -1;

	protected int[] lineBuffer;
	protected int[] columnBuffer;

	protected int column = 0;
	protected int line = 1;

	/**
	 * A line break is counted when the character after it arrives, so the CR or LF itself still
	 * reports the line it ends.
	 */
	protected boolean prevCharIsCR = false;
	protected boolean prevCharIsLF = false;

	protected Reader reader;
	protected char[] buffer;
	/**
	 * One past the last slot filled from the reader.
	 */
	protected int maxNextCharIndex = 0;
	/**
	 * Number of characters stepped back over by backup that readChar hands out again without
	 * reading them or recounting their positions.
	 */
	protected int backupCount = 0;
	protected int tabSize = 8;

	protected void setTabSize(int i)
	{ tabSize = i; }
	protected int getTabSize(int i)
	{ return tabSize; }


	/**
	 * Copies the live token to index 0 of arrays that are 2048 larger. With wrapAround, the token
	 * runs past the end of the arrays: bufferSize 4096, tokenBegin 4000 and bufferPosition 50 copy
	 * 96 tail slots and then 50 head slots, which leaves bufferPosition at 146.
	 */
	protected void expandBuff(boolean wrapAround)
	{
		char[] newBuffer = new char[bufferSize + 2048];
		int[] lineBuffer = new int[bufferSize + 2048];
		int[] newColumn = new int[bufferSize + 2048];

		try
		{
			if (wrapAround)
			{
				System.arraycopy(buffer, tokenBegin, newBuffer, 0, bufferSize - tokenBegin);
				System.arraycopy(buffer, 0, newBuffer, bufferSize - tokenBegin, bufferPosition);
				buffer = newBuffer;

				System.arraycopy(this.lineBuffer, tokenBegin, lineBuffer, 0, bufferSize - tokenBegin);
				System.arraycopy(this.lineBuffer, 0, lineBuffer, bufferSize - tokenBegin, bufferPosition);
				this.lineBuffer = lineBuffer;

				System.arraycopy(columnBuffer, tokenBegin, newColumn, 0, bufferSize - tokenBegin);
				System.arraycopy(columnBuffer, 0, newColumn, bufferSize - tokenBegin, bufferPosition);
				columnBuffer = newColumn;

				maxNextCharIndex = (bufferPosition += (bufferSize - tokenBegin));
			}
			else
			{
				System.arraycopy(buffer, tokenBegin, newBuffer, 0, bufferSize - tokenBegin);
				buffer = newBuffer;

				System.arraycopy(this.lineBuffer, tokenBegin, lineBuffer, 0, bufferSize - tokenBegin);
				this.lineBuffer = lineBuffer;

				System.arraycopy(columnBuffer, tokenBegin, newColumn, 0, bufferSize - tokenBegin);
				columnBuffer = newColumn;

				maxNextCharIndex = (bufferPosition -= tokenBegin);
			}
		}
		catch (Throwable t)
		{ throw new Error(t.getMessage()); }


		// After either copy the token starts at 0 and the whole enlarged array may be filled.
		bufferSize += 2048;
		available = bufferSize;
		tokenBegin = 0;
	}

	protected void fillBuff() throws IOException
	{
		// This only runs once everything up to the read limit has been consumed. When the token
		// starts beyond 2048, reading wraps to index 0 and may go up to the token. When no token
		// is held, reading wraps freely. Otherwise the buffer grows. If a limit was set earlier,
		// it is reopened to the array end once the token start falls behind it, or the buffer
		// grows when the gap is under 2048.
		if (maxNextCharIndex == available)
		{
			if (available == bufferSize)
			{
				if (tokenBegin > 2048)
				{
					bufferPosition = maxNextCharIndex = 0;
					available = tokenBegin;
				}
				else if (tokenBegin < 0)
					bufferPosition = maxNextCharIndex = 0;

				else
					expandBuff(false);

			}
			else if (available > tokenBegin)
				available = bufferSize;

			else if ((tokenBegin - available) < 2048)
				expandBuff(true);

			else
				available = tokenBegin;

		}

		int i;
		try
		{
			// End of stream closes the reader and raises IOException, so callers see the end of
			// input as that exception.
			if ((i = reader.read(buffer, maxNextCharIndex, available -
			                     maxNextCharIndex)) == -1)
			{
				reader.close();
				throw new IOException();

			}
			else
				maxNextCharIndex += i;
			return;

		}
		catch (IOException e)
		{
			// Undoes the increment from readChar, and backup(0) maps -1 to the last slot. If the
			// read came from beginToken, the token start is pinned there so that later getImage or
			// getBegin calls index a valid slot.
			--bufferPosition;
			backup(0);
			if (tokenBegin == -1)
				tokenBegin = bufferPosition;
			throw e;
		}
	}

	/**
	 * The token start is set only after the read, so it points at the character just returned.
	 */
	public char beginToken() throws IOException
	{
		tokenBegin = -1;
		char c = readChar();
		tokenBegin = bufferPosition;

		return c;
	}

	protected void updateLineColumn(char c)
	{
		column++;

		if (prevCharIsLF)
		{
			prevCharIsLF = false;
			column = 1;
			line++;
		}
		else if (prevCharIsCR)
		{
			prevCharIsCR = false;
			if (c == '\n')
			{
				prevCharIsLF = true;
			}
			else
			{
				column = 1;
				line++;
			}
		}

		switch (c)
		{
			case '\r':

				prevCharIsCR = true;
				break;

			case '\n':

				prevCharIsLF = true;
				break;

			case '\t':

				column--;
				column += (tabSize - (column % tabSize));
				break;

			default:
				break;
		}

		// Each slot keeps its own position, which lets replayed characters and token starts report
		// positions without recounting.
		lineBuffer[bufferPosition] = line;
		columnBuffer[bufferPosition] = column;
	}

	public char readChar() throws IOException
	{
		// On replay the stored line and column are reused, and the index wraps to 0 at the end of
		// the arrays.
		if (backupCount > 0)
		{
			backupCount--;
			if (++bufferPosition == bufferSize)
				bufferPosition = 0;
			return buffer[bufferPosition];

		}

		if (++bufferPosition >= maxNextCharIndex)
			fillBuff();

		char c = buffer[bufferPosition];

		updateLineColumn(c);

		return c;
	}

	/**
	 * The end and current getters give the same answer: the position of the last character
	 * returned.
	 */
	public int getEndColumn()
	{ return columnBuffer[bufferPosition]; }

	public int getEndLine()
	{ return lineBuffer[bufferPosition]; }

	public int getCurrentColumn()
	{ return columnBuffer[bufferPosition]; }

	public int getCurrentLine()
	{ return lineBuffer[bufferPosition]; }

	public int getBeginColumn()
	{ return columnBuffer[tokenBegin]; }

	public int getBeginLine()
	{ return lineBuffer[tokenBegin]; }

	/**
	 * Wraps below zero: bufferPosition 1 minus 3 with bufferSize 4096 gives 4094.
	 */
	public void backup(int amount)
	{
		backupCount += amount;
		if ((bufferPosition -= amount) < 0)
			bufferPosition += bufferSize;
	}

	public SimpleCharStream(Reader dstream, int startline, int startcolumn, int buffersize)
	{
		reader = dstream;
		line = startline;
		// updateLineColumn increments before it stores, so the first character is recorded at
		// startcolumn.
		column = startcolumn - 1;

		bufferSize = buffersize;
		available = buffersize;
		buffer = new char[buffersize];
		lineBuffer = new int[buffersize];
		columnBuffer = new int[buffersize];
	}

	public SimpleCharStream(Reader dstream, int startline, int startcolumn)
	{
		this(dstream, startline, startcolumn, 4096);
	}

	public SimpleCharStream(Reader dstream)
	{
		this(dstream, 1, 1, 4096);
	}

	public void reInit(Reader dstream, int startline, int startcolumn, int buffersize)
	{
		reader = dstream;
		line = startline;
		column = startcolumn - 1;

		// The arrays are reused when the size matches; the read positions and line-break flags are
		// reset in every case.
		if (buffer == null || buffersize != buffer.length)
		{
			bufferSize = buffersize;
			available = buffersize;
			buffer = new char[buffersize];
			lineBuffer = new int[buffersize];
			columnBuffer = new int[buffersize];
		}

		prevCharIsCR = prevCharIsLF = false;
		maxNextCharIndex = backupCount = tokenBegin = 0;
		bufferPosition = -1;
	}

	public void reInit(Reader dstream, int startline, int startcolumn)
	{
		reInit(dstream, startline, startcolumn, 4096);
	}

	public void reInit(Reader dstream)
	{
		reInit(dstream, 1, 1, 4096);
	}

	public SimpleCharStream(InputStream dstream, String encoding, int startline, int startcolumn, int buffersize) throws UnsupportedEncodingException
	{
		// A null encoding falls back to InputStreamReader's default charset.
		this(encoding == null ? new InputStreamReader(dstream) : new InputStreamReader(dstream, encoding), startline, startcolumn, buffersize);
	}

	public SimpleCharStream(InputStream dstream, int startline, int startcolumn, int buffersize)
	{
		this(new InputStreamReader(dstream), startline, startcolumn, buffersize);
	}

	public SimpleCharStream(InputStream dstream, String encoding, int startline, int startcolumn) throws UnsupportedEncodingException
	{
		this(dstream, encoding, startline, startcolumn, 4096);
	}

	public SimpleCharStream(InputStream dstream, int startline, int startcolumn)
	{
		this(dstream, startline, startcolumn, 4096);
	}

	public SimpleCharStream(InputStream dstream, String encoding) throws UnsupportedEncodingException
	{
		this(dstream, encoding, 1, 1, 4096);
	}

	public SimpleCharStream(InputStream dstream)
	{
		this(dstream, 1, 1, 4096);
	}

	public void reInit(InputStream dstream, String encoding, int startline, int startcolumn, int buffersize) throws UnsupportedEncodingException
	{
		reInit(encoding == null ? new InputStreamReader(dstream) : new InputStreamReader(dstream, encoding), startline, startcolumn, buffersize);
	}

	public void reInit(InputStream dstream, int startline, int startcolumn, int buffersize)
	{
		reInit(new InputStreamReader(dstream), startline, startcolumn, buffersize);
	}

	public void reInit(InputStream dstream, String encoding) throws UnsupportedEncodingException
	{
		reInit(dstream, encoding, 1, 1, 4096);
	}

	public void reInit(InputStream dstream)
	{
		reInit(dstream, 1, 1, 4096);
	}

	public void reInit(InputStream dstream, String encoding, int startline, int startcolumn) throws UnsupportedEncodingException
	{
		reInit(dstream, encoding, startline, startcolumn, 4096);
	}

	public void reInit(InputStream dstream, int startline, int startcolumn)
	{
		reInit(dstream, startline, startcolumn, 4096);
	}

	public String getImage()
	{

		// Token text runs from tokenBegin to bufferPosition inclusive; when the token wraps, the
		// tail of the array is joined to its head.
		if (bufferPosition >= tokenBegin)
			return new String(buffer, tokenBegin, bufferPosition - tokenBegin + 1);

		else
			return new String(buffer, tokenBegin, bufferSize - tokenBegin) + new String(buffer, 0, bufferPosition + 1);
	}

	public char[] getSuffix(int len)
	{
		char[] ret = new char[len];

		// Gives the last len characters ending at bufferPosition. With bufferPosition 2 and len 5,
		// two come from the end of the array and three from index 0.
		if ((bufferPosition + 1) >= len)
			System.arraycopy(buffer, bufferPosition - len + 1, ret, 0, len);
		else
		{
			System.arraycopy(buffer, bufferSize - (len - bufferPosition - 1), ret, 0, len - bufferPosition - 1);
			System.arraycopy(buffer, 0, ret, len - bufferPosition - 1, bufferPosition + 1);

		}

		return ret;

	}

	/**
	 * Drops the arrays; the stream cannot be read after this.
	 */
	public void done()
	{
		buffer = null;
		lineBuffer = columnBuffer = null;

	}

	/**
	 * Renumbers the current token, including characters that were stepped back over, so that it
	 * starts at newLine and newCol. While successive characters share a line, each gets newLine
	 * and its column is shifted, keeping the original gaps between columns. At the first line
	 * change, the rest get increasing line numbers that step up wherever the original line
	 * changed.
	 */
	public void adjustBeginLineColumns(int newLine, int newCol)
	{
		int start = tokenBegin;
		int len;

		if (bufferPosition >= tokenBegin)
		{
			len = bufferPosition - tokenBegin + backupCount + 1;
		}
		else
		{
			len = bufferSize - tokenBegin + bufferPosition + 1 + backupCount;
		}

		int i = 0,
		    j = 0,
		    k = 0;
		int nextColDiff = 0,
		    columnDiff = 0;

		while (i < len &&
		       lineBuffer[j = start % bufferSize] == lineBuffer[k = ++start % bufferSize])
		{
			lineBuffer[j] = newLine;
			nextColDiff = columnDiff + columnBuffer[k] - columnBuffer[j];
			columnBuffer[j] = newCol + columnDiff;
			columnDiff = nextColDiff;
			i++;
		}

		if (i < len)
		{
			lineBuffer[j] = newLine++;
			columnBuffer[j] = newCol + columnDiff;

			while (i++ < len)
			{
				if (lineBuffer[j = start % bufferSize] != lineBuffer[++start % bufferSize])
					lineBuffer[j] = newLine++;
				else
					lineBuffer[j] = newLine;
			}
		}

		// The line counter continues from the last adjusted slot, so characters read afterwards
		// follow the new numbering.
		line = lineBuffer[j];
		column = columnBuffer[j];
	}

}
