package com.torberex.pxml.main;

import com.torberex.pxml.locale.Res;

import javax.imageio.ImageIO;

/** Gets information about the ImageIO system in order to print supported formats
*
* java ImageIOInfo to see the output  
*/
public class ImageIOInfo
{
	public final static String COPYRIGHT =
        "(c) Copyright Example Corp.";
        
	/**
	 * Lists reader names, then writer names, as ImageIO reports them. One format can appear under
	 * several names, such as case variants.
	 */
	public static void main(String[] args)
	{
		String[] formats = ImageIO.getReaderFormatNames();
		System.out.println(Res.getLocalizedMessage("main", "ImageIOInfo.main", "Supported formats for decoding (Readers available):"));
		for( int i = 0; i < formats.length; i++)
			System.out.println( formats[i]);
			
		System.out.println(Res.getLocalizedMessage("main","ImageIOInfo.main","Supported formats for encoding (Writers available):"));
		formats = ImageIO.getWriterFormatNames();
		for( int i = 0; i < formats.length; i++)
			System.out.println( formats[i]);
	}
}
