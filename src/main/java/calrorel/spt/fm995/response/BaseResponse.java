/*
 * Holds the success flag that response subclasses set while parsing.
 */
package calrorel.spt.fm995.response;

public class BaseResponse {
	
	/*
	 * isOK
	 */
	protected boolean isOK;

	public boolean isOK() {
		return isOK;
	}

	public void setOK(boolean isOK) {
		this.isOK = isOK;
	}
	
	
}
