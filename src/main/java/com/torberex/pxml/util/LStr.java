/*
 * Looks up localized message strings in binary .42s files that are memory-mapped and read in
 * place. A Translator reads profile files to get the names of localization files. It finds each
 * file in the current directory or along a resource path and appends it to a linked list; lookups
 * walk that list in load order. Each KeyValueFile starts with a 4-byte little-endian entry count,
 * then count pairs of 4-byte key and value offsets, then NUL-terminated strings, and is searched
 * by binary search on its keys. Both KeyValueFile objects and Translators are shared through
 * static HashMaps, so repeated requests reuse the same instance.
 */
package com.torberex.pxml.util;

import com.torberex.pxml.locale.Res;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class LStr {
  public static final String copyright = "(c) Copyright Acme Corp.";
  static Logger log = Logger.getLogger(LStr.class);
  /**
   * Used with matches(), so the whole LANG value must fit. Group 4 is the encoding after the dot:
   * "en_US.fglutf8" gives "fglutf8", and ".UTF-8" also matches because the language_territory part
   * is optional. A value without a dot, such as "C", does not match.
   */
  final static Pattern langPattern = Pattern.compile("(^(([-a-zA-Z0-9 ]+_[-a-zA-Z0-9 ]+)?\\.)([-a-zA-Z0-9_]+))");
  /**
   * Wraps one mapped .42s file. keyCache and valueCache hold strings decoded lazily per entry
   * index, so each string is decoded at most once.
   */
  static class KeyValueFile { 
    public static final String copyright = "(c) Copyright Acme Corp.";
    /**
     * Maps each File to its KeyValueFile, or to null when mapping or validation failed. get only
     * returns non-null entries, so a stored null does not stop create from being tried again.
     */
    static HashMap cache;
    File file;
    MappedByteBuffer buffer;
    String[] keyCache, valueCache;
    /**
     * indexOffset is always 4, just past the count field. dataOffset is 4 + count*8, and the
     * offsets stored in the index are relative to dataOffset.
     */
    int indexOffset, dataOffset, count;
    Charset charset; // this is NOT the charset of the file itself. this is the encoding to use when resolving the actual (text) content in the KVF
    boolean warnOnMissing;
    private KeyValueFile(File file, Charset cs, boolean warnOnMissing) { 
      this.file = file;
      this.charset = cs;
      this.warnOnMissing = warnOnMissing;
    }     
    /**
     * On a cache hit the cached instance is returned with the charset and warnOnMissing it was
     * first created with; the arguments of this call are then ignored.
     */
    public static KeyValueFile get(File file, Charset cs, boolean warnOnMissing) {
      KeyValueFile kvf;
      if(cache != null) {
        kvf = (KeyValueFile) cache.get(file);
        if(kvf != null) 
          return kvf;
      }
      return create(file, cs, warnOnMissing);  
    }
    /**
     * Maps the whole file read-only, checks the header and every index entry, and caches the
     * result. Any failed check logs an error, caches null and returns null.
     */
    private static KeyValueFile create(File file, Charset cs, boolean warnOnMissing) {
      KeyValueFile kvf = new KeyValueFile(file, cs, warnOnMissing);
      try {
        RandomAccessFile randomFile = new RandomAccessFile(file.getAbsolutePath(), "r");
        kvf.buffer = randomFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, randomFile.length());
      } catch(Exception e) {
        log.error(Res.getCodedMessageWithArgs(34215, "util", "LStr.KeyValueFile.createAndCache", "failed to map file {0} into memory. Reason: {1}", new Object[] {file.getAbsolutePath(), e.getMessage()}), e);
        return cache(file, null);
      }
      int limit = kvf.buffer.limit();
      kvf.warnOnMissing = warnOnMissing;
      // now read the actual header
      int off = 0;
      kvf.count = kvf.readInt(off);
      // The final byte must be NUL so that readString, which scans forward for a terminator, finds
      // one for the last string in the file.
      if(kvf.buffer.get(off+limit-1) != '\0') { 
        log.error(Res.getCodedMessageWithArgs(34216, "util", "LStr.KeyValueFile.createAndCache", "corrupted file {0}. Corruption type: 1", new Object[] { file.getAbsolutePath() } ));
        return cache(file, null);
      }
      // limit now counts only the bytes after the 4-byte count. Example: a 20-byte file with count
      // 2 leaves 16, and its index of 2*8 = 16 bytes passes the next check.
      limit -= 4;
      if(limit < 0) {
        log.error(Res.getCodedMessageWithArgs(34217, "util", "LStr.KeyValueFile.createAndCache", "corrupted file {0}. Corruption type: 2", new Object[] { file.getAbsolutePath() } ));
        return cache(file, null);
      } 
      if(kvf.count * 8 > limit) { 
        log.error(Res.getCodedMessageWithArgs(34218, "util", "LStr.KeyValueFile.createAndCache", "corrupted file {0}. Corruption type: 3", new Object[] { file.getAbsolutePath() } ));
        return cache(file, null);
      }
      kvf.indexOffset = 4;
      kvf.dataOffset = kvf.indexOffset + (kvf.count * 8);
      for(int i=0; i<kvf.count; i++) {
        // Offsets are compared with the byte count after the header, not with the absolute file
        // size, since they are added to dataOffset when read.
        if((kvf.getKeyOffset(i) > limit) || (kvf.getValueOffset(i) > limit)) { 
          log.error(Res.getCodedMessageWithArgs(34219, "util", "LStr.KeyValueFile.createAndCache", "corrupted file {0}. Corruption type: 3 at position {1}", new Object[] { file.getAbsolutePath(), Integer.valueOf(i) } ));
          return cache(file, null);
        }
      }
      return cache(file, kvf);
    }
    private static KeyValueFile cache(File file, KeyValueFile kvf) {
      if(cache == null) 
        cache=new HashMap();
      cache.put(file, kvf);
      return kvf;
    }
    /**
     * The integers in .42s files are saved little endian style. 
     */
    int readInt(int offset) {
      // Little-endian decode: bytes 02 00 00 00 give 2. Masking each byte with 0xFF stops negative
      // byte values from sign-extending into the higher bits.
      return (buffer.get(offset) & 0xFF) + ((buffer.get(offset+1) & 0xFF) << 8) + ((buffer.get(offset+2) & 0xFF) << 16) + ((buffer.get(offset+3) & 0xFF) << 24);
    }
    /**
     * Entry i takes 8 bytes at indexOffset + i*8: the key offset comes first and the value offset
     * 4 bytes after it. For i = 3 that is byte 28 for the key and byte 32 for the value.
     */
    int getKeyOffset(int key) { 
      return readInt(indexOffset + (key << 3));
    }
    int getValueOffset(int key) { 
      return readInt(indexOffset + (key << 3) + 4);
    } 
    /**
     * The cache arrays are sized to count on first use, so i must lie in 0..count-1.
     */
    String getKey(int i) {
      if(keyCache==null)
        keyCache = new String[count];
      if(keyCache[i] == null) // performance optimization
        keyCache[i] = readString(dataOffset + getKeyOffset(i));
      return keyCache[i];
    }
    String getValue(int i) {
      if(valueCache==null) 
        valueCache = new String[count];
      if(valueCache[i] == null) // performance optimization
        valueCache[i] = readString(dataOffset + getValueOffset(i));
      return valueCache[i];
    }
    /**
     * Scans forward from offset to the next NUL, copies the bytes in between and decodes them.
     * With a null charset the platform default encoding is used.
     */
    String readString(int offset) {  
      int end;
      for(end=offset; buffer.get(end) != '\0'; end++)
        ; // nothing to do
      byte[] bytes = new byte[end - offset];
      for(int i=0; i<bytes.length; i++) 
        bytes[i] = buffer.get(offset+i);
      return charset == null ? new String(bytes) : new String(bytes, charset);
    }
    int compareKey(String key, int position) { 
      return key.compareTo(getKey(position)); 
    }
    /**
     * Binary search assumes the file stores keys sorted in String.compareTo order, which compares
     * UTF-16 code units.
     */
    String find(String key) { 
      if(count <=0) 
        return null ; 
      return binarySearch(key, 0, count - 1);
    }
    /**
     * Recursive search over the inclusive range startOffset..endOffset. With 5 keys and the target
     * at index 3: position 2 compares greater, so the range becomes 3..4, and position 3 matches.
     * A missing key ends with null once the range has shrunk to one element or less.
     */
    String binarySearch(String key, int startOffset, int endOffset) {
      int position = (startOffset + endOffset) / 2;
      int compare = compareKey(key, position);
      if(compare == 0) 
        return getValue(position);
      if(startOffset >= endOffset) 
        return null;
      return compare > 0 ? binarySearch(key, position + 1, endOffset) :
        compare < 0 ? binarySearch(key, startOffset, position - 1) : null;
    }
  }
  /**
   * Caches Translators by a key built from resourcePath, rpName and execName; see the two-argument
   * getTranslator below.
   */
  static HashMap translators;

  /**
   * Builds the inputs from system properties or environment variables. The charset comes from the
   * encoding suffix of LANG, and "fglutf8" is mapped to UTF-8. A missing, non-matching, illegal or
   * unsupported encoding leaves cs null, which means platform-default decoding.
   */
  static public Translator getTranslator() {
    Charset cs = null;
    String lang = Util.getSystemOrEnv("LANG");
    if (lang != null) {
      log.info(Res.formatMessage("util", "LStr.getTranslator", "LANG={0}", new Object [] { lang }));
      Matcher matcher = langPattern.matcher(lang);
      if(!matcher.matches()) 
        log.info(Res.getLocalizedMessage("util", "LStr.getTranslator", "LANG variable contains no encoding information. Defaulting to system encoding."));
      else  {
        String encoding = matcher.group(4);
        if (encoding.equals("fglutf8")) // WORKAROUND: Java encoding names have dashes
          encoding = "UTF-8";
        try {
          cs=Charset.forName(encoding);
          log.info(Res.formatMessage("util", "LStr.getTranslator", "extracted encoding \"{0}\" from LANG", new Object [] { encoding }));
        } catch (IllegalCharsetNameException e) {
          log.info(Res.formatMessage("util", "LStr.getTranslator", "illegal encoding name \"{0}\" extracted from LANG. Defaulting to system encoding", new Object [] { encoding }));
        } catch (UnsupportedCharsetException e) {
          log.warn(Res.formatMessage("util", "LStr.getTranslator", "unsupported encoding name \"{0}\" extracted from LANG. Defaulting to system encoding", new Object [] { encoding }));
        }
      } 
    } else  {
      log.info(Res.getLocalizedMessage("util", "LStr.getTranslator", "LANG variable not set. Defaulting to system encoding."));
    }
    log.info(Res.formatMessage("util", "LStr.getTranslator", "LANG={0}", new Object [] { lang }));
    String fglResourcePath = Util.getSystemOrEnv("FGLRESOURCEPATH");
    log.info(Res.formatMessage("util", "LStr.getTranslator", "FGLRESOURCEPATH={0}", new Object [] { fglResourcePath }));
    String dbpath = Util.getSystemOrEnv("DBPATH");
    log.info(Res.formatMessage("util", "LStr.getTranslator", "DBPATH={0}", new Object [] { dbpath }));
    // merge paths
    String resourcePath = fglResourcePath;
    // DBPATH is used only when FGLRESOURCEPATH is unset.
    if(resourcePath == null && dbpath != null) {
      if(resourcePath == null)
        resourcePath = dbpath;
      else 
        resourcePath += File.pathSeparator + dbpath;
    }
    return getTranslator(cs, resourcePath, Util.getSystemOrEnv("FOURRPNAME"), Util.getSystemOrEnv("FGLEXECUTABLENAME"), Util.getSystemOrEnv("FGLDIR"), Util.getSystemOrEnv("FGLPROFILE")); 
  }
 
  /**
   * Returns a cached Translator when one exists for the same key, else builds and caches a new
   * one. When cs is null, a LANG ending in ".fglutf8" still selects UTF-8.
   */
  static public Translator getTranslator(Charset cs, String resourcePath, String rpName, String execName, String fglDir, String fglProfile) {
    Translator tr;
    if (cs == null) {
      String lang = Util.getSystemOrEnv("LANG");
      if (lang != null && lang.endsWith(".fglutf8"))
        try {
          cs = Charset.forName("UTF-8");
        } catch(Exception e) { }
    }
    if(translators == null)
      translators = new HashMap();
    // compute cache key
    String key = resourcePath;
    // Key example: resourcePath "/a:/b", rpName "rep" and execName null give "/a:/b_rep". Charset,
    // fglDir and fglProfile are not part of the key, so calls that differ only in those share the
    // first Translator. If all three parts are null the key is null, which HashMap accepts.
    if(rpName != null) 
      key = key == null ? rpName : key + "_" + rpName;
    if(execName != null) 
      key = key == null ? execName : key + "_" + execName;
    tr = (Translator) translators.get(key);
    if(tr != null) 
      return tr;
    tr = new Translator(cs, resourcePath, rpName, execName, fglDir, fglProfile);
    translators.put(key, tr);
    return tr;
  }
  static public class Translator { 
    public static final String copyright = "(c) Copyright Acme Corp.";
    /**
     * keys holds localization file names without the .42s suffix, in the order they appear in the
     * profile.
     */
    static class ProfileInfo {
      public static final String copyright = "(c) Copyright Acme Corp.";
      Vector keys = new Vector();
      boolean warnKeyNotFound;
      String fglrunDefault;
    }
    static class FileNode {
      public static final String copyright = "(c) Copyright Acme Corp.";
      KeyValueFile file;
      FileNode next;
      public FileNode(KeyValueFile file) {
        this.file = file;
      }
    }
    /**
     * Head of the list of loaded files. Nodes are appended at the tail, so a file loaded earlier
     * wins when several files contain the same key.
     */
    FileNode messageFiles = null;
    /**
     * Matches keys like fglrun.localization.file.1.name. The number may not start with 0.
     */
    final Pattern localizationFilePattern = Pattern.compile("fglrun\\.localization\\.file\\.[1-9][0-9]*\\.name");
    Charset cs;
    /**
     * Load order sets precedence. First come the files of the executable profile (fglrun.default
     * directory plus execName), then those of each FGLPROFILE entry in order, then those of
     * FGLDIR/etc/fglprofile. Last come the files named rpName, execName and "default".
     */
    Translator(Charset cs, String resourcePath, String rpName, String execName, String fglDir, String fglProfile) {
      this.cs = cs;
      ProfileInfo fglDirPInfo = null;
      if(fglDir != null) 
        fglDirPInfo = loadProfile(fglDir + "/etc/fglprofile");

      log.info(Res.formatMessage("util", "LStr.Translator.Translator", "FGLDIR={0}", new Object [] { fglDir}));
      log.info(Res.formatMessage("util", "LStr.Translator.Translator", "FGLPROFILE={0}", new Object [] { fglProfile}));
      Vector pInfos = new Vector(); // will contain all ProfileInfo objects in the correct order
      String fglrunDefault = null;
      if(fglProfile != null) { 
        StringTokenizer profiles = new StringTokenizer(fglProfile, File.pathSeparator);
        while(profiles.hasMoreTokens()) {
          ProfileInfo pInfo = loadProfile(profiles.nextToken());
          if(pInfo != null)
            pInfos.add(pInfo);
        }
      } 
      // fglrun.default is taken from the first FGLPROFILE profile only, falling back to the FGLDIR
      // profile.
      if(pInfos.size() > 0 && ((ProfileInfo) pInfos.get(0)).fglrunDefault != null)
        fglrunDefault = ((ProfileInfo) pInfos.get(0)).fglrunDefault;
      else if(fglDirPInfo != null && fglDirPInfo.fglrunDefault != null)
        fglrunDefault = fglDirPInfo.fglrunDefault;
      log.info(Res.formatMessage("util", "LStr.Translator.Translator", "FGLEXECUTABLENAME={0}", new Object [] { execName}));
      log.info(Res.formatMessage("util", "LStr.Translator.Translator", "FOURRPNAME={0}", new Object [] { rpName}));
      log.info(Res.formatMessage("util", "LStr.Translator.Translator", "fglrun.default={0}", new Object [] { fglrunDefault}));
      ProfileInfo execPInfo = null;
      if(fglrunDefault != null && execName != null) 
        execPInfo = loadProfile(fglrunDefault + "/" + execName);
      String resolvedResourcePath = resourcePath;
      log.info(Res.formatMessage("util", "LStr.Translator.Translator", "resource path={0}", new Object [] { resourcePath }));

      // load files in order according to the specified precedence 
      if(execPInfo != null) 
        for(Enumeration keys = execPInfo.keys.elements(); keys.hasMoreElements(); )
          loadMessageFile((String) keys.nextElement(), resolvedResourcePath, execPInfo.warnKeyNotFound, true);
      int i = 0, n=pInfos.size();
      for(i=0; i<n; i++) {
        ProfileInfo pInfo = (ProfileInfo) pInfos.get(i);
        for(Enumeration keys = pInfo.keys.elements(); keys.hasMoreElements(); )
          loadMessageFile((String) keys.nextElement(), resolvedResourcePath, pInfo.warnKeyNotFound, true);
      }
      if(fglDirPInfo != null) 
        for(Enumeration keys = fglDirPInfo.keys.elements(); keys.hasMoreElements(); )
          loadMessageFile((String) keys.nextElement(), resolvedResourcePath, fglDirPInfo.warnKeyNotFound, true);
      // The most specific profile present decides whether the last three files warn on missing
      // keys.
      ProfileInfo currentpInfo = null;
      if(execPInfo != null) 
        currentpInfo = execPInfo;
      else if(pInfos.size() > 0)
        currentpInfo = (ProfileInfo) pInfos.get(0);
      else if(fglDirPInfo != null)
        currentpInfo = fglDirPInfo;
      boolean warnOnMissing = currentpInfo == null ? false : currentpInfo.warnKeyNotFound;
      // These lookups pass warnIfFileMissing = false, so missing files are skipped without a
      // warning.
      if(rpName != null) 
        loadMessageFile(rpName, resolvedResourcePath, warnOnMissing, false);
      if(execName != null) 
        loadMessageFile(execName, resolvedResourcePath, warnOnMissing, false);
      loadMessageFile("default", resolvedResourcePath, warnOnMissing, false);
    }
    /**
     * Returns null when the profile cannot be read; the error is logged, and callers skip null
     * results.
     */
    ProfileInfo loadProfile(String pName) { 
      log.info(Res.formatMessage("util", "LStr.Translator.getProfileInfo", "loading profile {0}", new Object [] { pName }));
      try { 
        return parseProfile(pName);
      } catch(IOException e) {
        log.error(Res.formatMessage("util", "LStr.Translator.getProfileInfo", "failed to load fglprofile \"{0}\"", new Object[] { pName }), e);
      }
      return null;
    }
    /**
     * Reads key=value lines. Since '=' is the tokenizer delimiter, the value is only the text up
     * to any further '='. Keys of two characters or fewer, and lines with no value, are skipped.
     */
    ProfileInfo parseProfile(String pName) throws IOException {
      BufferedReader f = new BufferedReader(new FileReader(pName));
      ProfileInfo pInfo = new ProfileInfo();
      String line, tmp;
      pInfo.warnKeyNotFound = false;
      while(true) {
        line = f.readLine();
        if(line == null)
          break;
        StringTokenizer t = new StringTokenizer(line, "=");
        if(!t.hasMoreTokens()) 
          continue;
        String key = t.nextToken().trim();
        if(key.length() <= 2) // not interested
          continue;              
        if(!t.hasMoreTokens()) 
          continue;
        tmp = t.nextToken();
        String value = unquote(tmp.trim());
        String fname;
        Matcher matcher = localizationFilePattern.matcher(key);
        if(matcher.matches()) {
          fname = value;
          // The suffix is removed because findMessageFile appends ".42s" itself.
          if(fname.endsWith(".42s"))
            fname = fname.substring(0, fname.length()-4);
          pInfo.keys.add(fname);
        } else if("fglrun.default".equals(key))
          pInfo.fglrunDefault = value;
        else if("fglrun.localization.warnKeyNotFound".equals(key) && "true".equals(value))
          pInfo.warnKeyNotFound = true;
      }      
      return pInfo;
    }
    /**
     * Trims the string and strips one surrounding pair of double quotes, if present.
     * Otherwise the trimmed string is returned as is.
     */
    static String unquote(String str) {
      String trimmed = str.trim();
      return (trimmed.length() >= 2 && trimmed.charAt(0) == '\"' && trimmed.endsWith("\"")) ? trimmed.substring(1, trimmed.length() - 1) : trimmed; 
    }
    /**
     * Example: "%greeting" is looked up as key "greeting"; a value without a leading '%' is
     * returned unchanged.
     */
    public String resolve(String value) {
      return value.startsWith("%") ? getMessage(value.substring(1)) : value;
    }
    public String getMessage(String key) {
      return getValue(key, key); // return the message key as default so we don't lose any information
   }
   /**
    * When the key has no translation it is turned into a label: "first_name" becomes "First Name".
    * Only the first letter of each word is upper-cased and the other letters keep their case.
    */
   public String humanize(String key) {
       String text = getValue(key, null);
       if(text == null) {
           // capitalize every word to get a nice UI string
           StringBuffer result = new StringBuffer();
           boolean beginOfWord = true;
           for(int i=0, n=key.length(); i<n; i++) {
               char c = key.charAt(i);
               if(c == '_') {
                   result.append(' ');
                   beginOfWord = true;
               } else {
                   if(beginOfWord)
                       result.append(Character.toUpperCase(c));
                   else
                       result.append(c);
                   beginOfWord=false;
               }
           } 
           return result.toString();
       }
       return text;
   }
    /**
     * The first file in the list that holds the key wins. Whether a miss is logged depends only on
     * the warnOnMissing flag of the first file.
     */
    String getValue(String key, String defaultValue) { 
      FileNode n = messageFiles;
      String value;
      while(n != null) {
        value = n.file.find(key);
        if(value!=null) 
          return value;
        n = n.next;
      }
      if(messageFiles != null && messageFiles.file.warnOnMissing)
        log.warn(Res.formatMessage("util", "LStr.Translator.kvf_getValue", "message key \"{0}\" not found in any message file", new Object[] { key }));
      return defaultValue;
    }

    /**
     * Tries the current directory first, then each resourcePath entry in order. For name "default"
     * and path "/x:/y" it tries ./default.42s, then /x/default.42s, then /y/default.42s.
     */
    File findMessageFile(String name, String resourcePath, String ext) {
      String filename = "./" + name + ext;
      File f = new File(filename);
      log.info(Res.formatMessage("util", "LStr.Translator.fn_searchE", "loading message file {0}, success={1}", new Object[] {filename, Boolean.valueOf(f.exists())}));    
      if(f.exists())
        return f;
      if(resourcePath == null) 
        return null;
      StringTokenizer tokenizer = new StringTokenizer(resourcePath, File.pathSeparator);
      while(tokenizer.hasMoreTokens()) {
        String path = tokenizer.nextToken();
        filename = path + "/" + name + ext;
        f = new File(filename);
        log.info(Res.formatMessage("util", "LStr.Translator.fn_searchE", "loading message file {0}, success={1}", new Object[] { filename, Boolean.valueOf(f.exists()) }));
        if(f.exists())
          return f;
      }
      return null;
    }
    
    public void loadMessageFile(String name, String resourcePath, boolean warnOnMissing, boolean warnIfFileMissing) {
      File f = findMessageFile(name, resourcePath, ".42s");      
      if(f == null) {
        if(warnIfFileMissing) 
          log.warn(Res.formatMessage("util", "LStr.Translator.kvf_open", "failed to find message file \"{0}\"", new Object[] {name}));
        return; 
      }
      FileNode n = messageFiles;
      // Duplicates are found with File.equals, which compares path names, so one file reached
      // through two different path strings is loaded twice.
      while(n != null) { 
        if(n.file.file.equals(f)) 
          return; // skip files already loaded
        n = n.next;
      } 
      // May return an instance already created for another Translator. It returns null when the
      // file could not be mapped or failed validation.
      KeyValueFile file = KeyValueFile.get(f, cs, warnOnMissing);
      if(file==null) 
        return; // opening the map file failed
      n = new FileNode(file);
      if(messageFiles == null) {
        messageFiles = n;
      } else {
        // Walks to the tail so that the new file has the lowest precedence so far.
        FileNode prev = messageFiles;
        FileNode node = messageFiles.next;
        while(node != null){
          prev = node;
          node = node.next;
        }
        prev.next = n;
      }      
    }
  }
}
