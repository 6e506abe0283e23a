/*
 * Builds one menu row from a server text record, reading each named field through
 * AppUtils.extractField.
 */
package tools.taxi.indigo;

public class MenuItem {
	String viewRemark;
	String statusName;
	String iconUrl = "";
	String itemId;
		boolean hasMenu=false;
		String phoneNumber=null;
		
	MenuItem(String pTextInput) {
		viewRemark=AppUtils.extractField(pTextInput,"ViewRem").replace("<br>","\r\n");
		statusName=AppUtils.extractField(pTextInput,"StatusName").replace("<br>","\r\n")+"\r\n";

		// phoneNumber stays null unless PhoneCall is non-empty, and hasMenu is set only for the
		// exact value "1".
		if("".equals(AppUtils.extractField(pTextInput,"PhoneCall"))==false){
			phoneNumber=AppUtils.extractField(pTextInput,"PhoneCall");
		}
		
		if("1".equals(AppUtils.extractField(pTextInput,"hasMenu"))){
			hasMenu=true;
		}
		iconUrl=AppUtils.extractField(pTextInput,"ic_URLname");
		itemId=AppUtils.extractField(pTextInput,"id");
	}
	}
