/*
 * Stand-in for the SSO sign-in service (the page SSOFilter forwards to): it is not rebuilt.
 * Signs in the user id it is given, with no password, and sends the browser on to returnUrl.
 */
package sso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import wellevel.lf.devonframe.common.filter.AbstractCommonFilter;

public class SsoLoginServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String returnUrl = req.getParameter("returnUrl") == null ? req.getContextPath() + "/" : req.getParameter("returnUrl");
		String userId = req.getParameter("userId");
		if (userId == null || userId.isEmpty()) {
			res.setContentType("text/html");
			res.getWriter().write("<html><body><form method=\"post\">User id <input name=\"userId\">"
					+ "<input type=\"hidden\" name=\"returnUrl\" value=\"" + returnUrl.replace("\"", "&quot;") + "\">"
					+ "<input type=\"submit\" value=\"Sign in\"></form></body></html>");
			return;
		}
		HttpSession session = req.getSession();
		session.setAttribute(AbstractCommonFilter.SSO_ID_SESSION_KEY, userId);
		Map user = new HashMap();
		user.put(getInitParameter("user-id-prop-name"), userId);
		session.setAttribute(getInitParameter("user-session-attr-name"), user);
		res.sendRedirect(returnUrl);
	}
}
