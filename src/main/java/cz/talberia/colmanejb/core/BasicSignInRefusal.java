package cz.talberia.colmanejb.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.SecurityService;

/**
 * Part of the plain stand-in of the inbound SOAP sign-in (HTTP BASIC against users.properties). OpenEJB's BASIC
 * wrapper passes a call with wrong or no credentials on to nothing and answers HTTP 200 with an empty body; this
 * filter, ahead of it, refuses such a call with HTTP 401. GET (the WSDL) stays open, as the wrapper keeps it.
 */
public class BasicSignInRefusal implements Filter {

    private final String realm;

    public BasicSignInRefusal(String realm) {
        this.realm = realm;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        if ("GET".equals(httpRequest.getMethod()) || signedIn(httpRequest.getHeader("Authorization"))) {
            chain.doFilter(request, response);
        } else {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
            httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    private boolean signedIn(String authorization) {
        if (authorization == null || !authorization.toUpperCase(Locale.ENGLISH).startsWith("BASIC ")) {
            return false;
        }
        SecurityService<Object> security = SystemInstance.get().getComponent(SecurityService.class);
        try {
            String[] user = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            security.logout(security.login(realm, user[0], user.length == 2 ? user[1] : null));
            return true;
        } catch (LoginException | IllegalArgumentException e) {
            return false;
        }
    }
}
