/*
 * A Cookie subclass built from a name and value. of() copies a container cookie's name, value and
 * path and leaves every other attribute at its default.
 */
package com.obtetro.servlet.http;

import javax.servlet.http.Cookie;

public class CookieFacade extends Cookie {
    public CookieFacade(String name, String value) {
        super(name, value);
    }

    static CookieFacade of(Cookie cookie) {
        CookieFacade facade = new CookieFacade(cookie.getName(), cookie.getValue());
        facade.setPath(cookie.getPath());
        return facade;
    }
}
