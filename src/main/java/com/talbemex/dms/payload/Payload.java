/*
 * Wraps one payload string as a decoded media identification and exposes its contents as typed
 * values. The constructor builds a CpmBase from the string, asks PayloadReaderFactory for a
 * decoder over it, and caches the detected symbology, so every later query reads these three final
 * fields. Each Representation enum constant carries a numeric id, and getRepresentation dispatches
 * on that id alone to read a value from either the CpmBase or the decoder. getAllRepresentations
 * walks every enum group and keeps the non-null results. Equality and hashing depend only on the
 * payload path string.
 */
package com.talbemex.dms.payload;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.payload.PayloadDecoder;
import com.talbemex.dms.internal.payload.PayloadReaderFactory;
import com.talbemex.dms.readers.BaseReader;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * <p>
 * A decoded media identification
 * </p>
 * A payload can represent the captured media watermark, barcode, or the embedded identification within the readable image watermark or audio
 */
public class Payload
{
   /**
    * Ids 300 and 301 are served by the decoder's first-eight and serial-after-first-eight values,
    * and getName yields names such as "GIAI.Asset ID".
    */
   @Deprecated
   public enum GIAIFieldRepresentation implements Representation{
      @Deprecated GIAI_CompanyPrefix ("Company Prefix", 300),
      @Deprecated GIAI_AssetID ("Asset ID", 301);
      
      protected final String mBaseName = "GIAI";
      protected final String mField;
      protected final int mId;
      
      GIAIFieldRepresentation(String field, int id)
      {
         mField = field;
         mId = id;
      }
      
      @Override
      public String getName()
      { return mBaseName + "." + mField; }
      
      @Override
      public int getId()
      { return mId; }
   }
   
   /**
    * getRepresentation derives these values from GS1 application identifier fields. Price,
    * weights, date and count come back as BigDecimal, BigDecimal, GregorianCalendar and Integer.
    */
   public enum GS1_AI_Representation implements Representation {
      GS1_AI_Price ("Price", 200),
      GS1_AI_WeightLb ("Weight_Lb", 201),
      GS1_AI_WeightKg ("Weight_Kg", 202),
      GS1_AI_SellByDate ("SellByDate", 203),
      GS1_AI_ItemCount ("ItemCount", 204);

      protected final String mBaseName = "GS1_AI";
      protected final String mField;
      protected final int mId;

      GS1_AI_Representation(String field, int id)
      {
         mField = field;
         mId = id;
      }

      @Override
      public String getName()
      { return mBaseName + "." + mField; }

      @Override
      public int getId()
      { return mId; }
   }

   /**
    * Ids 100 to 105 map to the decoder's SGTIN getters, except SerialNumber (101), which reads the
    * AI 21 value.
    */
   @Deprecated
   public enum Sgtin96Representation implements Representation
   {
      @Deprecated SGTIN96_Std_Format      ("Std_Format", 100),
      @Deprecated SGTIN96_CompanyPrefix   ("CompanyPrefix", 102),
      @Deprecated SGTIN96_SerialNumber    ("SerialNumber", 101),
      @Deprecated SGTIN96_ItemReference   ("ItemReference", 103),
      @Deprecated SGTIN96_Indicator       ("IndicatorDigit", 104),
      @Deprecated SGTIN_96_FilterValue    ("FilterValue", 105);

      protected final String mBaseName = "SGTIN_96";
      protected final String mField;
      protected final int mId;

      Sgtin96Representation(String field, int id)
      {
         mField = field;
         mId = id;
      }

      @Override
      public String getName()
      { return mBaseName + "." + mField; }

      @Override
      public int getId()
      { return mId; }
   }

   /**
    * getName returns the display name unchanged, and it can differ from the constant name, for
    * example GTIN_14 gives "GTIN-14" and GS1_Formatted_List gives "FormattedList".
    */
   public enum BasicRepresentation implements Representation
   {
      // Start of Representations
      Image_Talbemex             ("Image_Talbemex", 10),
      Audio_Talbemex             ("Audio_Talbemex", 11),
      UPC_A                      ("UPC_A", 1),
      UPC_E                      ("UPC_E", 2),
      EAN_13                     ("EAN_13", 3),
      EAN_8                      ("EAN_8", 4),
      PrintID                    ("PrintID", 21),
      ContainerID                ("ContainerID", 22),
      AudioID                    ("AudioID", 23),
      SecureDigitalWatermark     ("SecureDigitalWatermark", 24),
      Code_39                    ("Code_39", 5),
      Code_128                   ("Code_128", 6),
      DataBar                    ("DataBar", 7),
      QRCode                     ("QRCode", 8),
      PDF417                     ("PDF417", 20),
      GTIN_14                    ("GTIN-14", 9),
      VariableMeasure            ("Variable Measure", 14),
      Unstructured_Data          ("Unstructured Data", 13),
      @Deprecated Description               ("Description", 12),
      @Deprecated GIAI                      ("GIAI", 15),
      ITF                        ("ITF", 16),
      GS1_List                   ("GS1List", 19),
      GS1_Formatted_List         ("FormattedList", 17),
      SimpleProductID_ExtraData  ("ExtraData", 18);

      protected final String mName;
      protected final int mId;

      BasicRepresentation(String name, int id)
      {
         mName = name;
         mId = id;
      }
      
      @Override
      public String getName()
      { return mName; }
      
      @Override
      public int getId()
      { return mId; }
   }
   
   /**
    * getRepresentation switches on getId only, so an id must be unique across every implementing
    * enum. The current ranges are 1–24, 100–105, 200–204 and 300–301.
    */
   public interface Representation {
      String getName();
      int getId();
   }

   /**
    * getData() with no argument and the PrintID, ContainerID and AudioID lookups all use
    * Compatible.
    */
   public enum DataFormatMode
   {
       /**
        * Use the "compatible" data format
        */
       Compatible,
       /**
        * Use the native data format
        */
       Native
   }
   
   /**
    * getAllRepresentations only visits the groups listed here, so a new Representation enum must
    * be added to this array to appear in its result.
    */
   private static final Representation[][] representationGroups =
   {
      BasicRepresentation.values(), Sgtin96Representation.values(), 
      GS1_AI_Representation.values(), GIAIFieldRepresentation.values(),
   };
   
   final CpmBase cpm;
   private final PayloadDecoder decoder;
   private final BaseReader.Symbology symbology;
   
   /**
    * cpm has to be assigned first because both the decoder factory and detectSymbology read it.
    * The symbology is computed once here and never recomputed.
    */
   public Payload(String payload)
   {
      cpm = new CpmBase(payload);
      decoder = PayloadReaderFactory.create(cpm);
      symbology = detectSymbology();
   }
   
   @Override
   public boolean equals(Object obj) {
      if(this == obj) return true;
      if( !(obj instanceof Payload) ) return false;
      Payload other = (Payload)obj;
      // Two separately constructed payloads with the same path string are equal, which matches
      // hashCode.
      return cpm.getCpmPath().equals(other.cpm.getCpmPath());
   }
   
   
   /**
    * <p>
    * Retrieves all of the representations contained in this decoded payload
    * </p>
    * The possible values are restricted by the class of Payload (Image, Audio, or Barcode) and the underlying ID in the payload
    */
   public Map<Representation, Object> getAllRepresentations(){
      // Every constant is queried, including deprecated ones. Description (id 12) always yields a
      // string, so it is present in every result map.
      Map<Representation, Object> all = new HashMap<Representation, Object>();
      for(Representation[] group : representationGroups)  {
         for(Representation r : group) {
            Object value = getRepresentation(r);
            if(value != null) {
               all.put(r, value);
            }
         }
      }
      return all;
   }
   
   public Data getData(DataFormatMode format) {
      return decoder.toPayloadData(format);
   }
   
   public Map<String,String> getGS1Data() {
      return decoder.getDataBarMap();
   }
   
   public String getPayloadString() {
      return this.cpm.getCpmPath();
   }
   
   public Object getRepresentation(Representation fmt)
   {
      Object ret = null;
      // An id with no case below leaves ret null.
      switch(fmt.getId())
      {
         // Start of Representations
         case 10: /* Image_Talbemex */
            // An obscured image watermark yields null here even though detectSymbology classifies
            // it as Image_Talbemex.
            ret = ((cpm.isImageWatermarkGC41() || cpm.isImageWatermarkGC42())
                     && !cpm.isObscured()) ? cpm.getCpmPath() : null;
            break;
         case 11: /* Audio_Talbemex */
           ret = cpm.isAudio() ? cpm.getCpmPath() : null;
            break;
         case 1: /* UPC_A */
            ret = decoder.getGtinTrimmed();
            break;
         case 2: /* UPC_E */
            ret = decoder.getUpceValue();
            break;
         case 3: /* EAN_13 */
            ret = decoder.getLeadingZeroGtin();
            break;
         case 21: /* PrintID */
         {
             // A value is returned only when the Compatible-mode Data carries exactly this
             // representation. ContainerID and AudioID below follow the same rule.
             Data d = getData(DataFormatMode.Compatible);
             if(d != null && d.getRepresentation() == Payload.BasicRepresentation.PrintID){
                 ret = d.getValue();
             }
             break;
         }
         case 22: /* ContainerID */
         {
        	 Data d = getData(DataFormatMode.Compatible);
            if(d != null && d.getRepresentation() == Payload.BasicRepresentation.ContainerID){
                ret = d.getValue();
            }
            break;
         } 
         case 23: /* AudioID */
         {
        	 Data d = getData(DataFormatMode.Compatible);
            if(d != null && d.getRepresentation() == Payload.BasicRepresentation.AudioID){
                ret = d.getValue();
            }
            break;
         }
         case 24: /* SecureDigitalWatermark */
            ret = (cpm.isSecureWatermark() ?
            		cpm.getCpmPath() : null);
            break;
         case 4: /* EAN_8 */
            ret = decoder.getEan8Value();
            break;
         case 5: /* Code_39 */
            ret = decoder.getCode39Value();
            break;
         case 6: /* Code_128 */
            ret = decoder.getCode128Value();
            break;
         case 7: /* DataBar */
            ret = decoder.getDataBarValue();
            break;
         case 8: /* QRCode */
            ret = decoder.getQrValue();
            break;
         case 20: /* PDF417 */
            ret = decoder.getPdf417Value();
            break;
         case 9: /* GTIN_14 */
            ret = decoder.getGtin14();
            break;
         case 14: /* VariableMeasure */
            ret = decoder.getCompanyPrefixValue();
            break;
         case 13: /* Unstructured_Data  */
        	 // Code 39 and Code 128 read the barcode value, while non-GTIN ITF, QR and PDF417 read
        	 // the plain value. Any other kind stays null.
        	 if (cpm.isCode39() || cpm.isCode128()) {
        		 ret = cpm.getBarcodeValue();
        	 }
        	 else if (cpm.isCodeITF_non_GTIN() || cpm.isQRCode() || cpm.isPDF417()) {
        		 ret = cpm.getValue();
        	 }
            break;
         case 12: /* Description  */
          {
             // The result has the form "symbology name: value". The branches are tried in order
             // GIAI, product watermark, audio or image, 1D barcode, QR. When none matches, only
             // the name and ": " remain.
             StringBuilder sb = new StringBuilder(this.symbology.getName())
                     .append(": ");
             if(cpm.isGiai()){
                 // For GIAI the value is the one stored for version 8, subtype 1.
                 sb.append(cpm.getValueForVersionAndSubtype(8, 1));
             }
             else if(cpm.isProductWatermark()) {
                sb.append(decoder.getGtin14());
             }
             else if (cpm.isAudio() || cpm.isImageWatermarkGC41() || cpm.isImageWatermarkGC42() || cpm.isImageRecognition()) {
                sb.append(this.cpm.getCpmPath());
             }
             else if(cpm.is1DBarCode()) {
                sb.append(cpm.getBarcodeValue());
            }
            else if(cpm.isQRCode()) {
               sb.append(cpm.getValue());
            }
             ret = sb.toString();
          }
            break;
         case 15: /* GIAI  */
            ret = decoder.getGiaiValue();
            break;
         case 16: /* ITF  */
            // Unlike Unstructured_Data, this accepts any ITF, GTIN or not.
            if(cpm.isCodeITF() ) {
               ret = cpm.getValue();
            }
            break;
         case 17: /* GS1_Formatted_List  */
            ret = decoder.getFormattedGs1();
            break;
         case 18: /* SimpleProductID_ExtraData  */
            ret = decoder.getAi91Value();
            break;
         case 19: /* GS1_List  */
            ret = decoder.getUnformattedGs1();
            break;
         case 100:
            ret = decoder.getSgtinStdFormat();
            break;
         case 101:
            ret = decoder.getAi21Value();
            break;
         case 102:
            ret = decoder.getSgtinCompanyPrefix();
            break;
         case 103:
            ret = decoder.getSgtinItemReference();
            break;
         case 104:
            ret = decoder.getSgtinIndicatorDigit();
            break;
         case 105:
            ret = decoder.getSgtinFilterValue();
            break;
         case 201:
         {
            // AI 3203 already has three decimals and is preferred. AI 3202 has two decimals and is
            // rescaled by shiftPathAndPad. For example, "001234" from 3202 becomes "012340", then
            // 12.340 after moving the point three places, and "012345" from 3203 gives 12.345.
            String rawWeight = decoder.getValueForAi("3203");
            if(rawWeight==null) {
               rawWeight = decoder.getValueForAi("3202");
               if(rawWeight!=null)
                  rawWeight = shiftPathAndPad(rawWeight);
            }
            if(rawWeight!=null)
               ret = new BigDecimal(rawWeight).movePointLeft(3);
            break;
         }
         case 202:
         {
            // Same scheme as the pound weight, using AI 3103 first and AI 3102 as the two-decimal
            // fallback.
            String rawWeight = decoder.getValueForAi("3103");
            if(rawWeight==null) {
               rawWeight = decoder.getValueForAi("3102");
               if(rawWeight!=null)
                  rawWeight = shiftPathAndPad(rawWeight);
            }
            if(rawWeight!=null)
               ret = new BigDecimal(rawWeight).movePointLeft(3);
            break;
         }
         case 200:
         {
            String rawVal = decoder.getValueForAi("3922");
            // The last two digits are cents, so "001299" becomes 12.99.
            if(rawVal!=null)
               ret = new BigDecimal(rawVal).movePointLeft(2);
            break;
         }
         case 203:
         {
            String rawVal = decoder.getValueForAi("16");
            // Only a six-character YYMMDD value is used, and the year is placed in 2000–2099. The
            // month is reduced by one because GregorianCalendar months start at zero, so "250131"
            // gives January 31, 2025.
            if(rawVal!=null && rawVal.length() == 6)
               ret = new GregorianCalendar(
                     Integer.parseInt(rawVal.substring(0, 2)) + 2000
                     , Integer.parseInt(rawVal.substring(2, 4)) - 1
                     , Integer.parseInt(rawVal.substring(4, 6))
                     );
            break;
         }
         case 204:
         {
            String rawVal = decoder.getValueForAi("30");
            // Integer.valueOf throws NumberFormatException if the AI 30 value is not a plain
            // decimal integer.
            if(rawVal!=null)
               ret = Integer.valueOf(rawVal);
            break;
         }
         case 300:
            ret = decoder.getFirst8();
            break;
         case 301:
            ret = decoder.getSerialAfterFirst8();
            break;
      }      
      return ret;
   }
   
   /**
    * Drops the first character and appends "0", so a fixed-width number with two decimals lines up
    * with three decimals at the same length: "001234" becomes "012340". An empty string becomes
    * "0". If an exception is caught, its stack trace is printed and null is returned.
    */
   private String shiftPathAndPad(String path) {
      String ret = null;
      try {
         ret = path.substring(1);
         ret += "0";
      }
      catch(Exception ex) {
         ex.printStackTrace();
      }
      return ret;
   }
   
   /**
    * <p>
    * Retrieves the symbology associated with this payload
    * </p>
    * 
    * @return the {@link BaseReader.Symbology} associated with this payload
    */
   public BaseReader.Symbology getSymbology()
   {
      return symbology;
   }
   
   @Override
   public int hashCode() {
      return cpm.getCpmPath().hashCode();
   }
   
   /**
    * <p>
    * Determines if the watermark embedded in media will be ephemeral
    * </p>
    * 
    * @return true if the payload comes from a secure watermark
    */
   public boolean isEphemeral() {
      // Reports the same flag that makes SecureDigitalWatermark (id 24) return the payload path.
      return cpm.isSecureWatermark();
   }
   
   public Data getData() {
      return decoder.toPayloadData(DataFormatMode.Compatible);
   }
   
   private BaseReader.Symbology detectSymbology() {
      // Undefined is returned when no branch below matches. This includes audio whose protocol
      // lacks "AFRE" and a 1D barcode whose protocol matches none of the listed types.
      BaseReader.Symbology ret = BaseReader.UndefinedSymbology.Undefined;
   
      // Checked before the QR, PDF417, audio and 1D tests, so a payload that is both obscured or a
      // GC41/GC42 watermark and something else is classified as Image_Talbemex.
      if(cpm.isObscured() || cpm.isImageWatermarkGC41() || cpm.isImageWatermarkGC42())
         ret = BaseReader.ImageSymbology.Image_Talbemex;
      else if(cpm.isQRCode())
         ret = BaseReader.ImageSymbology.Image_QRCode;
      else if(cpm.isPDF417())
         ret = BaseReader.ImageSymbology.Image_PDF417;
      else if(cpm.isAudio()) {
         if(cpm.getProtocol().contains("AFRE"))
            ret = BaseReader.AudioSymbology.Audio_Talbemex;
      }
      else if(cpm.is1DBarCode()) {
         final String barcodeType = cpm.getProtocol();
         // Protocol names are matched by substring in this order. A protocol containing
         // "ITF_GTIN14" maps to ITF GTIN-14, while variable ITF requires the protocol to be
         // exactly "ITF".
         if(barcodeType.contains("UPCA"))
            ret = BaseReader.ImageSymbology.Image_1D_UPCA;
         else if(barcodeType.contains("UPCE"))
            ret = BaseReader.ImageSymbology.Image_1D_UPCE;
         else if(barcodeType.contains("EAN8"))
            ret = BaseReader.ImageSymbology.Image_1D_EAN8;
         else if(barcodeType.contains("EAN13"))
            ret = BaseReader.ImageSymbology.Image_1D_EAN13;
         else if(barcodeType.contains("CODE39"))
            ret = BaseReader.ImageSymbology.Image_1D_Code39;
         else if(barcodeType.contains("CODE128"))
            ret = BaseReader.ImageSymbology.Image_1D_Code128;
         else if(barcodeType.contains("DATABAR"))
            ret = BaseReader.ImageSymbology.Image_1D_DataBar;
         else if(barcodeType.contains("ITF_GTIN14"))
            ret = BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14;
         else if(barcodeType.equals("ITF"))
            ret = BaseReader.ImageSymbology.Image_1D_ITF_Variable;
      }
      return ret;
   }
   
   /**
    * Pairs a representation with its decoded value. Both fields are fixed at construction and used
    * together in equality and hashing.
    */
   public static class Data {
       private final Representation representation;
       private final Object value;
       public Data(Representation representation, Object value){
           this.representation = representation;
           this.value = value;
       }
       public Representation getRepresentation(){
           return this.representation;
       }
       public Object getValue(){
           return this.value;
       }
       @Override
       public boolean equals(Object o) {
           if (this == o) return true;
           if (o == null || getClass() != o.getClass()) return false;
           Data data = (Data) o;
           // Both the representation and the value must be equal. The value is compared with its
           // own equals, so a BigDecimal 12.30 differs from 12.3.
           return representation.equals(data.representation) && value.equals(data.value);
       }

       @Override
       public int hashCode() {
           return Objects.hash(representation, value);
       }
   }
}
