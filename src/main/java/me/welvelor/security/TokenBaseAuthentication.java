/*
 * Spring Security authentication token that carries a principal and credentials plus two extra
 * opaque values, isolation and type. The first constructor makes an unauthenticated token with no
 * authorities. The second marks the token authenticated with the given authorities.
 */
package me.welvelor.security;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class TokenBaseAuthentication extends AbstractAuthenticationToken {

    private final Object principal;

    private final Object isolation;

    private final Object type;

    private Object credentials;

    public TokenBaseAuthentication(Object principal, Object isolation, Object credentials, Object type) {
        // Passing null authorities to AbstractAuthenticationToken leaves the token with an empty
        // authority list.
        super(null);
        this.principal = principal;
        this.isolation = isolation;
        this.credentials = credentials;
        this.type = type;
        setAuthenticated(false);
    }

    public TokenBaseAuthentication(Object principal, Object isolation, Object credentials, Object type, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.isolation = isolation;
        this.type = type;
        this.credentials = credentials;
        // Only this constructor produces a token whose isAuthenticated returns true.
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return this.credentials;
    }

    @Override
    public Object getPrincipal() {
        return this.principal;
    }

    public Object getIsolation() {
        return this.isolation;
    }

    public Object getType() {
        return this.type;
    }
}
