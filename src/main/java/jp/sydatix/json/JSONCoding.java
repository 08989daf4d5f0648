/*
 * Declares how a type writes and reads itself through a JSONCoder.
 */
package jp.sydatix.json;

public interface JSONCoding {
	public void encodeWithJSONCoder(JSONCoder coder);
	public void decodeWithJSONCoder(JSONCoder coder);
	public String JSONCodingClassName();
}
