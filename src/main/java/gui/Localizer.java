package gui;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import util.BomAwareReader;
import util.FileFinder;
import util.ImageTransparency;
import util.LogPrintStream;
import util.Utils;

/**
 * Language file load, string retrieval and utility class with several functions (like font seek capable of displaying this language, compatibility check for string format(), and so on)
 */
public final class Localizer {
	private static final String TAG = "Language";
    private static Locale locale;
    private static ResourceBundle bundle;
    /**
     * Holds the active strings, starting as a copy of defaultStrings.
     */
    private static HashMap        strings = new HashMap();
    /**
     * The English reference set, used for fallback and completeness checks.
     */
    private static HashMap        defaultStrings = new HashMap();
    
    public static String currentLanguage;
    public static String currentCountry;
    
    
    private static void logAvailableLocales() {
        Locale l[];
        
        l = Locale.getAvailableLocales();
        LogPrintStream.logTagged(TAG, "available locales - Language code, country code, localized name");
        for (int i = 0; i < l.length; i++) {
            String language;
            String country;
            String name;
            
            language = l[i].getLanguage();
            country  = l[i].getCountry();
            name     = l[i].getDisplayName();
            LogPrintStream.logTagged(TAG, language + ", " + country + ", " + name);
        }
    }
    
    /**
     * Initialize the localization by loading the language file, selected either by the stored user settings or by the users selection.
     * If no language is stored AND "ShowLanguageSelectionDialog" is set, the dialog appears.
     */
    public static void init() {
        // English is loaded first and copied, so keys the localized file lacks keep their English
        // text.
        loadFile(defaultStrings, "lang/rp_en_US.properties");
        strings.putAll(defaultStrings);
        
        locale = Locale.getDefault();
        // A stored user setting takes precedence over the dialog. The country is optional.
        if (AppSettings.userProperties.containsKey("LocaleLanguage")) {
            String language, country;
            
            country = null;
            
            language = AppSettings.userProperties.getProperty("LocaleLanguage");
            if (AppSettings.userProperties.containsKey("LocaleCountry")) {
                country = AppSettings.userProperties.getProperty("LocaleCountry");
                locale = new Locale(language, country);
                
            }
            else {
                locale = new Locale(language);
            }
        }
        else if (AppSettings.settings.getBoolean("Language", "ShowLanguageSelectionDialog")) {
            String country;
            
            chooseLanguage();
            // The choice is persisted, so the dialog appears only while no LocaleLanguage is
            // stored.
            AppSettings.userProperties.put("LocaleLanguage", locale.getLanguage());
            country = locale.getCountry();
            // An empty country is not stored, and the next start then uses a language-only locale.
            if (!country.equals("")) AppSettings.userProperties.put("LocaleCountry", country);
            AppSettings.saveUserSettings();
        }
        
        // Two attempts are made: first the selected locale, then the configured fallback. Each
        // tries the language_country file before the language-only one, e.g. rp_de_AT.properties,
        // then rp_de.properties. If both attempts fail, only English is loaded and locale holds
        // the fallback.
        for (int i = 0; i < 2; i++) {
            LogPrintStream.logTagged(TAG, "trying locale " + locale.toString());
            if ((loadFile(strings, "lang/rp_" + locale.getLanguage() + "_" + locale.getCountry() + ".properties")) || 
                (loadFile(strings, "lang/rp_" + locale.getLanguage() + ".properties"))) break;
            LogPrintStream.logTagged(TAG, "Warning: no suitable language file");
            locale = new Locale(AppSettings.settings.getString("Language", "FallbackLanguage"), AppSettings.settings.getString("Language", "FallbackCountry"));
        }
        
        // Check string completeness
        checkStrings();
    }
    
    /**
     * Format a string.
     * @param key The key used for retrieving the format string.
     * @param args Values to insert into the format string.
     * @return The formatted string.
     */
    public static String format(String key, Object[] args) {
    	try {
	        MessageFormat f;
	        String s, s2;
	        
	        // The locale is set before the pattern is applied, so number and date elements follow
	        // it.
	        f = new MessageFormat("");
	        f.setLocale(locale);
	        f.applyPattern(getString(key));
	        s = f.format(args);
	        // Line breaks are stripped from formatted text, unlike in getString.
	        s2 = s.replaceAll("[\\n\\r]", "");
	        return s2;
    	} catch (Exception e) {
    		return "<MISSING STRING: " + key + ">";
    	}
    }

    /**
     * Returns true if the string exists in the loaded list.
     */
    public static boolean hasString(String key) {
    	return strings.containsKey(key);
    }
    
    /**
     * Returns the string identified by the key (which is the name of a field in the language file).
     */
    public static String getString(String key) {
        String s;
    	
        s = (String) strings.get(key);
        if (s == null) {
            return "<MISSING STRING: " + key + ">";
        }
        else {
            String s2;
            
            // Language files store line breaks as a literal backslash followed by n or r. Both
            // become CRLF.
            s2 = s.replaceAll("\\\\n", "\r\n");
            return s2.replaceAll("\\\\r", "\r\n");
        }
    }
    
    /**
     * Returns the string simply wrapped with the <html></html> tags, to avoid long boring HTML tags.
     */
    public static String toHtml(String s) {
        String s1;
        
        // Line breaks are removed before wrapping. The fixed 300-pixel table width makes Swing
        // wrap long text.
        s1 = s.replaceAll("[\\n\\r]", "");
        s1 = "<html><table width=300><tr><td>" + s1 + "</td></tr></table></html>";
        return s1;
    }

    /**
     * Loads the language data from the given file.
     */
    private static boolean loadFile(HashMap h, String filename) {
        InputStream is;
        BufferedReader buf;
        
        try {
        	LogPrintStream.logTagged(TAG, "loadLangFile " + filename);
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename);
            // Files are decoded as ISO-8859-1.
            buf = new BufferedReader(new BomAwareReader(is, "ISO-8859-1"));
            
            String s;
            while ((s = buf.readLine()) != null) {
                String s2, key, value;
                int i;
                
                s2 = s.trim();
                // Blank lines and lines starting with ';' are skipped. Only the first '=' splits a
                // line, so values may contain '='. A repeated key overwrites the earlier value.
                if ((s2.length() > 0) && !s2.startsWith(";")) {
                    i = s2.indexOf("=");
                    if (i == -1) {
                    	LogPrintStream.logErrorTagged(TAG, "Syntax error in file " + filename + " string: " + s2 + " - Missing: =");
                        continue;
                    }
                    
                    key = s2.substring(0, i).trim();
                    value = s2.substring(i + 1).trim();

                    h.put(key, value);
                }
            }
            buf.close();
        } catch (Exception ex) {
            LogPrintStream.logTagged(TAG, "loadLangFile - no such language file: " + filename);
            return false;
        }
        
        LogPrintStream.logTagged(TAG, "file=" + filename + " strings: " + h.size());
        return true;
    }

    /**
     * Looks for the first font capable of displaying the given text and logs it.
     */
    private static void findFontFor(String text) {
        Font[] fonts;
        
        GraphicsEnvironment local = GraphicsEnvironment.getLocalGraphicsEnvironment();
        fonts = local.getAllFonts();
        for (int i = 0; i < fonts.length; i++) {
            Font font;
            
            font = fonts[i];
            if (font.canDisplayUpTo(text) == -1) {
            	LogPrintStream.logTagged(TAG, "font=" + font);
                return;
            }
        }
    }

    /**
     * Check if a string format() arguments are compatible with the current localized string.
     */
    private static boolean argsCompatible(String s1, String s2) {
        int i;
        
        i = -1;
        do {
            i = s1.indexOf("{", i + 1);
            // Each '{' followed by at least two characters must have its three-character token
            // present in s2. For example, "Saved {0} of {1}" requires "{0}" and "{1}". Only
            // placeholders from s1 are checked, and an index of "{10}" is compared as "{10".
            if ((i != -1) && (i + 2 < s1.length())) if (s2.indexOf(s1.substring(i, i + 3)) == -1) return false;
        } while (i != -1);

        return true;
    }

    /**
     * Check the localized strings if they contain all the fields present in the default English file.
     */
    private static void checkStrings() {
        Iterator i;
        String s;

        // Keys the localized file lacks still hold the English value here, so their placeholder
        // check compares English with itself.
        i = defaultStrings.keySet().iterator();
        while (i.hasNext()) {
            s = (String)i.next();
            if (!strings.containsKey(s)) {
            	LogPrintStream.logErrorTagged(TAG, "Missing string: " + s);
            }
            else {
                String s1, s2;
                
                s1 = (String)defaultStrings.get(s);
                s2 = (String)strings.get(s);
                if (!argsCompatible(s1, s2)) {
                	LogPrintStream.logErrorTagged(TAG, "incompatible string arguments: " + s + "\r\nen=" + s1 + "\r\ntr=" + s2);
                }
            }
        }
        
        // Reports keys that appear only in the localized file.
        i = strings.keySet().iterator();
        while (i.hasNext()) {
            s = (String)i.next();
            if (!defaultStrings.containsKey(s)) LogPrintStream.logErrorTagged(TAG, "Superfluous string: " + s);
        }
    }

    /**
     * Displays the language choice dialog with the available languages.
     * The selected locale is set for the application.
     */
    private static void chooseLanguage() {
        String[] names, files;
        Locale[] locales;
        String selected;
        
        // the language files
        files = FileFinder.findFiles(AppSettings.runPath.getAbsolutePath(), ".*rp_.*\\.properties");
        // Locale list
        locales = new Locale[files.length];
        // the displayed names
        names   = new String[files.length];
        selected = null;
        for (int i = 0; i < files.length; i++) {
            String path;
            int start, sep;
            
            path = files[i];
            start = path.indexOf("rp_");
            if (start == -1) continue;
            // The two characters after "rp_" are the language code. For example,
            // ".../rp_de_AT.properties" gives language "de" and country "AT".
            locales[i] = new Locale(path.substring(start + 3, start + 3 + 2));
            if ((sep = path.indexOf("_", start + 3)) != -1) {
            	String country;
            	
            	country = path.substring(sep + 1, sep + 3);
                locales[i] = new Locale(path.substring(start + 3, start + 3 + 2), country);
            }
            names[i] = locales[i].getDisplayName();
            // Preselects the entry whose language matches the current locale.
            if (locale.getLanguage().equals(path.substring(start + 3, start + 3 + 2))) selected = names[i];
        }
        
        selected = (String) JOptionPane.showInputDialog(
                            null,
                            "Choose your language:\n",
                            "Language selection",
                            JOptionPane.PLAIN_MESSAGE,
                            new ImageIcon(ImageTransparency.removeBackground(Utils.loadImage("ico_lang.jpg"))),
                            names,
                            selected
                            );
        
        // Cancelling returns null and leaves the locale unchanged.
        if ((selected != null) && (selected.length() > 0)) {
            int i;
            
            i = 0;
            // Maps the chosen display name back to its locale by index, and the first equal name
            // wins.
            for (int j = 0; j < names.length; j++) {
                if (names[j].equals(selected)) {
                    i = j;
                    break;
                }
            }
            LogPrintStream.logTagged(TAG, "selected language=" + locales[i]);
            locale = locales[i];
        }
    }

}
