/* Example: a WeChat callback back end at http://localhost:8080/wx in Jetty, running all four jobs. */
import cc.s2m.open_all_open.weixin.WxBasic;
import cc.s2m.open_all_open.weixin.WxRecieveMsg;

import java.io.IOException;

import javax.servlet.http.*;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.*;

public class WxExample {
	/** Arguments: appid, secret and the callback token set in the official account. */
	public static void main(String[] args) throws Exception {
		// The token is fetched once at startup, so a wrong appid or secret shows up here before
		// the server opens.
		String accessToken = WxBasic.getToken(args[0], args[1]);
		System.out.println("token: " + accessToken + ", server IPs: " + WxBasic.getServerIps(accessToken));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// GET and POST both need a signature made with args[2]; anything else gets 403
				// before any output.
				if (!WxRecieveMsg.checkIsReal(args[2], req.getParameter("signature"), req.getParameter("timestamp"),
						req.getParameter("nonce"))) {
					resp.sendError(403);
					return;
				}
				resp.setContentType("text/plain;charset=UTF-8");
				// GET is the address check, answered by echoing echostr; any other method is read
				// as a pushed message.
				resp.getWriter().print("GET".equals(req.getMethod()) ? req.getParameter("echostr")
						: WxRecieveMsg.getWeixinPushData(req));
			}
		}), "/wx");
		Server server = new Server(8080);
		server.setHandler(context);
		server.start();
		// Keeps main alive until the server stops.
		server.join();
	}
}
