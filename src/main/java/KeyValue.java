/**
 * Plain mutable pair; both fields are public and hold the given strings as they are.
 */
class KeyValue
{
  
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";
  
  /** The key. */
public String key;
  
  /** The value. */
public String value;
  
  /**
   * Instantiates a new key value.
   *
   * @param newKey the new key
   * @param newValue the new value
   */
  public KeyValue(String newKey, String newValue)
  {
    this.key = newKey;
    this.value = newValue;
  }
}
