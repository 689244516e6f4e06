package app.dbfiles;

public final class LocaleMapper {

    public static final LocaleMapper INSTANCE = new LocaleMapper();

    private LocaleMapper() {}

    /*
      Converts a language tag to a standardized locale tag.

      - Handles Chinese variants:
        - "zh-cn" -> "zh_CN"
        - "zh-tw", "zh-hk" -> "zh_TW"
        - "zh-xxx" -> "zh_CN"
      - Converts non-Chinese variants by extracting the base language.
      - Defaults to "en" if the language is null.
     */
    public String toLocaleTag( String lang ) {
        if( lang == null ) return "en";

        if( lang.compareToIgnoreCase( "zh-cn" ) == 0 ) return "zh_CN";
        if( lang.compareToIgnoreCase( "zh-tw" ) == 0 || lang.compareToIgnoreCase( "zh-hk" ) == 0 ) return "zh_TW";

        // Only the part before the first '-' is kept and its case is preserved. "PT-br" gives
        // "PT", and "zh-sg" gives "zh_CN".
        var sliceIndex = lang.indexOf( '-' );
        if( -1 != sliceIndex )
            lang = lang.substring( 0, sliceIndex );

        return lang.compareToIgnoreCase( "zh" ) == 0 ? "zh_CN" : lang;
    }
}
