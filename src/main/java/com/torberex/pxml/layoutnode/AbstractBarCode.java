package com.torberex.pxml.layoutnode;

/**
 * Base of the bar code encoders that take their value through BarCodeValueBase (QR-Code,
 * DataMatrix, Code 39/93/128, PDF417).
 */
abstract class AbstractBarCode extends PlotElement
{
}
