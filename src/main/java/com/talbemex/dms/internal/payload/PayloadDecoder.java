/*
 * Derives barcode values, GTIN forms and GS1 application identifier values from one decoded
 * payload described by a CpmBase. Most getters return null when the payload is obscured or is not
 * the matching barcode kind. GS1 data is parsed lazily into the shared dataBarInfos list.
 * hasDataBarInfo reads it from the payload's raw path, and ensureDataBarInfo falls back to "01"
 * plus the GTIN-14, so a UPC or EAN code can still answer GS1 queries.
 */
package com.talbemex.dms.internal.payload;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.payload.Payload;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import reader.StringUtils;

public class PayloadDecoder
	{
	final CpmBase cpmBase;

	/**
	 * Filled lazily and cached once non-null; a null result is not cached, so parsing is tried
	 * again on every call.
	 */
	List<DataBarInfo> dataBarInfos;

	PayloadDecoder( final CpmBase cpmBase )
	{
		this.cpmBase = cpmBase;
	}

	private boolean ensureDataBarInfo()
	{
		if ( this.dataBarInfos == null )
		{
			String gtin = getGtin14();
			if ( gtin != null && gtin.length() != 0 )
			{
				// AI 01 is the GS1 GTIN identifier, so "01" plus the 14-digit GTIN forms a
				// one-entry GS1 string.
				this.dataBarInfos = DataBarInfo.getDataBarInfoForGs1String( "01" + gtin );
			}
		}

		return this.dataBarInfos != null;
	}

	public Payload.Data toPayloadData( Payload.DataFormatMode dataFormatMode )
	{
		String value = null;
		// UPC_A is the default, used unchanged by the UPCA case.
		Payload.BasicRepresentation representation = Payload.BasicRepresentation.UPC_A;

		if ( this.cpmBase.isObscured() )
		{
			return null;
		}

		switch ( this.cpmBase.getProtocol() )
		{
			case "UPCE":
				value = this.cpmBase.getValue();
				representation = Payload.BasicRepresentation.UPC_E;
				break;
			case "CODE39":
			case "QRCODE":
			case "ITF":
			case "PDF417":
				value = this.cpmBase.getValue();
				representation = Payload.BasicRepresentation.Unstructured_Data;
				break;

			case "AFRE":
				value = this.cpmBase.getValue();
				representation = Payload.BasicRepresentation.AudioID;
				break;
			case "UPCA":
				value = this.cpmBase.getValue();
				break;
			case "EAN13":
				value = this.cpmBase.getValue();
				representation = Payload.BasicRepresentation.EAN_13;
				break;
			case "EAN8":
				value = this.cpmBase.getValue();
				representation = Payload.BasicRepresentation.EAN_8;
				break;
			case "ITF_GTIN14":
				value = this.cpmBase.getValue();
				representation = Payload.BasicRepresentation.GTIN_14;
				break;

			case "DATABAR_OMNIDIRECTIONAL":
			case "DATABAR_EXPANDED":
				value = this.cpmBase.getValue();
				representation = Payload.BasicRepresentation.GS1_List;
				break;

			case "CODE128":
				// Code 128 counts as GS1 when a GS1 string can be built from it; otherwise its raw
				// value is returned as unstructured data.
				value = getGs1String();
				if ( value == null )
				{
					value = this.cpmBase.getValue();
					representation = Payload.BasicRepresentation.Unstructured_Data;
				}
				else
				{
					representation = Payload.BasicRepresentation.GS1_List;
				}
				break;

			default:
				// Unknown protocols leave value null, so the method returns null.
				break;
		}

		if ( value != null )
		{
			return new Payload.Data( representation, value );
		}
		else
		{
			return null;
		}
	}

	public String getCode128Value()
	{
		if ( !this.cpmBase.isCode128() && !this.cpmBase.isGS1_128() )
		{
			return null;
		}

		if ( this.cpmBase.isObscured() )
		{
			return null;
		}

		return this.cpmBase.getBarcodeValue();
	}

	public String getCode39Value()
	{
		if ( !this.cpmBase.isCode39() )
		{
			return null;
		}

		if ( this.cpmBase.isObscured() )
		{
			return null;
		}

		return this.cpmBase.getBarcodeValue();
	}

	public String getDataBarValue()
	{
		String value = null;
		if ( this.cpmBase.isDataBar() )
		{
			value = getGs1String();
		}
		return value;
	}

	public String getLeadingZeroGtin()
	{
		String gtinTrimmedValue = getGtin14();

		if ( gtinTrimmedValue != null )
		{
			// Only a 14-digit GTIN starting with zero is cut to 13 digits, so "00012345678905"
			// gives "0012345678905"; any other GTIN gives null.
			if ( gtinTrimmedValue.length() == 14 && gtinTrimmedValue.startsWith( "0" ) )
			{
				gtinTrimmedValue = gtinTrimmedValue.substring( 1 );
			}
			else
			{
				gtinTrimmedValue = null;
			}
		}

		return gtinTrimmedValue;
	}

	public String getEan8Value()
	{
		String value = null;
		if ( this.cpmBase.isObscured() )
		{
			return null;
		}

		if ( this.cpmBase.isValidEan8Barcode() )
		{
			value = StringUtils.padLeft( this.cpmBase.getBarcodeValue(), 8 );
		}
		return value;
	}

	public String getAi91Value()
	{
		return getValueForAi( "91" );
	}

	public String getSerialAfterFirst8()
	{
		String giaiValue = getGiaiValue();
		// A GIAI of 8 or fewer characters has no serial part and gives null; otherwise everything
		// after the first eight characters is returned.
		if ( giaiValue != null && giaiValue.length() > 8 )
		{
			giaiValue = giaiValue.substring( 8 );
		}
		else
		{
			giaiValue = null;
		}
		return giaiValue;
	}

	public String getFirst8()
	{
		String giaiValue = getGiaiValue();
		if ( giaiValue != null )
		{
			// Shorter values are returned whole, so "12345" gives "12345".
			giaiValue = giaiValue.substring( 0, ( 8 > giaiValue.length() ) ? giaiValue.length() : 8 );
		}
		return giaiValue;
	}

	public String getGiaiValue()
	{
		String value = null;

		// A value stored under version 8, subtype 1 is read as hexadecimal and converted to
		// decimal, so "FF" gives "255".
		String hexValue = this.cpmBase.getValueForVersionAndSubtype( 8, 1 );

		if ( hexValue != null )
		{
			BigInteger bigInteger = new BigInteger( hexValue, 16 );

			value = bigInteger.toString();

			// Decimal values over 17 digits give null, and shorter ones are padded to 17
			// characters by StringUtils.padLeft.
			if ( value.length() > 17 )
			{
				value = null;
			}
			else
			{
				value = StringUtils.padLeft( value, 17 );
			}
		}
		else
		{
			// Without that value, the result comes from AI 8004 in the GS1 data.
			value = getValueForAi("8004");
		}
		return value;
	}

	public Map<String, String> getDataBarMap()
	{
		Map<String, String> map = new HashMap<>();
		if ( hasDataBarInfo() )
		{
			for ( DataBarInfo dataBarInfo : this.dataBarInfos )
			{
				// A repeated AI keeps the value of its last occurrence.
				map.put( dataBarInfo.getAI(), dataBarInfo.getValue() );
			}
		}
		return map;
	}

	public String getFormattedGs1()
	{
		String gs1String = getGs1String();
		// getGs1String is called first because it fills dataBarInfos; the list is then reassembled
		// with formatting.
		if ( gs1String != null )
		{
			gs1String = DataBarInfo.getFormatted( this.dataBarInfos );
		}
		return gs1String;

	}

	public String getUnformattedGs1()
	{
		String gs1String = getGs1String();
		if ( gs1String != null )
		{
			gs1String = DataBarInfo.getUnformattedList( this.dataBarInfos );
		}
		return gs1String;
	}

	public String getGs1String()
	{
		if ( this.cpmBase.isObscured() )
		{
			return null;
		}

		String gs1String = null;

		if ( hasDataBarInfo() || ensureDataBarInfo() )
		{
			gs1String = DataBarInfo.getGs1StringForDataBarInfo( this.dataBarInfos, false );
		}

		return gs1String;
	}

	public String getGtin14()
	{
		if ( this.cpmBase.isObscured() )
		{
			return null;
		}

		String gtin14 = null;

		// Sources are tried in order: UPC-A or EAN-13 padded to 14, UPC-E converted by native
		// code, ITF GTIN padded to 14, then AI 01 from GS1 data.
		if ( this.cpmBase.isValidUpcaBarcode() || this.cpmBase.isValidEan13Barcode() )
		{
			gtin14 = StringUtils.padLeft( this.cpmBase.getBarcodeValue(), 14 );
		}
		else if ( this.cpmBase.isValidUpceBarcode() )
		{
			gtin14 = PayloadInfo.toGtin14( this.cpmBase.getBarcodeValue() );
		}
		else if ( this.cpmBase.isCodeITF_GTIN() )
		{
			gtin14 = StringUtils.padLeft( this.cpmBase.getBarcodeValue(), 14 );
		}
		else if ( hasDataBarInfo() )
		{
			gtin14 = getValueForAi( "01" );
		}

		return gtin14;
	}

	public String getPdf417Value()
	{
		String value = null;
		if ( !this.cpmBase.isPDF417() )
		{
			return value;
		}

		if ( this.cpmBase.isObscured() )
		{
			return null;
		}

		return this.cpmBase.getValue();
	}

	public String getQrValue()
	{
		String value = null;
		if ( !this.cpmBase.isQRCode() )
		{
			return value;
		}

		if ( this.cpmBase.isObscured() )
		{
			return null;
		}

		return this.cpmBase.getValue();
	}

	public String getAi21Value()
	{
		return getValueForAi( "21" );
	}

	public String getGtinTrimmed()
	{
		String gtinValue = getGtin14();

		String gtinTrimmedValue = null;

		if ( gtinValue != null )
		{
			// Two leading zeros are removed, so "00012345678905" gives "012345678905"; other
			// values give null.
			if ( gtinValue.length() == 14 && gtinValue.startsWith( "00" ) )
			{
				gtinTrimmedValue = gtinValue.substring( 2 );
			}
		}

		return gtinTrimmedValue;
	}

	public String getUpceValue()
	{
		if ( this.cpmBase.isObscured() )
		{
			return null;
		}

		String value = null;
		if ( this.cpmBase.isValidUpceBarcode() )
		{
			// Padded to 8 characters, the same as EAN-8 values.
			value = StringUtils.padLeft( this.cpmBase.getBarcodeValue(), 8 );
		}
		return value;
	}

	/**
	 * All five SGTIN getters return null.
	 */
	public String getSgtinStdFormat()
	{
		return null;
	}

	public String getSgtinCompanyPrefix()
	{
		return null;
	}

	public String getSgtinItemReference()
	{
		return null;
	}

	public String getSgtinIndicatorDigit()
	{
		return null;
	}

	public String getSgtinFilterValue()
	{
		return null;
	}

	public String getCompanyPrefixValue()
	{
		String value = null;
		String gtinTrimmedValue = getGtin14();

		if ( this.cpmBase.isObscured() )
		{
			return null;
		}

		if ( gtinTrimmedValue != null )
		{
			// "00212345000017" gives "12345000017", the part after the first three characters.
			if ( gtinTrimmedValue.startsWith( "002" ) )
			{
				gtinTrimmedValue = gtinTrimmedValue.substring( 3 );
			}
			else if ( gtinTrimmedValue.startsWith( "02" ) )
			{
				gtinTrimmedValue = gtinTrimmedValue.substring( 3 );
			}
			else
			{
				gtinTrimmedValue = null;
			}

			value = gtinTrimmedValue;
		}
		return value;
	}


	protected boolean hasDataBarInfo()
	{
		if ( this.dataBarInfos == null )
		{
			// Only DataBar data and Code 128 GS1 data yield a list here; other payloads leave it
			// null.
			this.dataBarInfos = DataBarInfo.getDataBarInfoForBarcode( this.cpmBase.getCpmPath() );
		}

		return this.dataBarInfos != null;
	}

	public String getValueForAi( String ai )
	{
		if ( this.cpmBase.isObscured() )
		{
			return null;
		}

		String value = null;

		if ( hasDataBarInfo() && this.dataBarInfos != null )
		{
			for ( DataBarInfo dataBarInfo : this.dataBarInfos )
			{
				// The first entry with a matching AI wins, and later duplicates are ignored.
				if ( dataBarInfo.getAI().equals( ai ) )
				{
					value = dataBarInfo.getValue();
					break;
				}
			}
		}

		return value;
	}


}
