package wellevel.itgroup.framework.filter.core;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * 세션에 유저정보를 관리하여 유저정보를 확인하여 인증을 처리하는 필터를 구현하기 위한 필터 클래스
 *
 */
public abstract class AbstractSessionBeanCheckFilter extends AbstractCommonFilter{

	private String userSessionAttrName;

	protected void initFilter(){
		this.userSessionAttrName =
			super.getInitParameter("user-session-attr-name") == null ?
			"" : super.getInitParameter("user-session-attr-name");
		init();
	}

	abstract protected void init();

	/**
	 * 세션에 적재한 유저정보를 Map형식으로 리턴한다.
	 * Bean Class일 경우 field명을 Key로 field값을 value로 리턴함
	 * Map일 경우 Map형태로 리턴
	 * @param session
	 * @return
	 */
	protected Map getUserSessionMap(HttpSession session){
		Map userMap = new HashMap();
		//세션에 저장된 유저정보가 없는 경우 빈값 리턴
		if(session == null || session.getAttribute(userSessionAttrName) == null){
			return userMap;
		}
		//세션에 저장된 유저정보 Map으로 변환하여 반환
		userMap = super.convertObjToMap(session.getAttribute(userSessionAttrName));

		return userMap;
	}

}
