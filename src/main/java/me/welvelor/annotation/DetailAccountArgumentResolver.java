/*
 * Resolves controller parameters tagged with DetailAccount into a WarpAccount built from the
 * current thread's Spring Security authentication. supportsParameter and resolveArgument both use
 * findMethodAnnotation, which looks on the parameter first and then through meta-annotations of
 * the method's annotations.
 */
package me.welvelor.annotation;

import java.lang.annotation.Annotation;

import me.welvelor.domain.ClientType;
import me.welvelor.security.TokenBaseAuthentication;

import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class DetailAccountArgumentResolver implements HandlerMethodArgumentResolver{
    @Override
    public boolean supportsParameter(MethodParameter methodParameter) {
        DetailAccount detailAccount = findMethodAnnotation(DetailAccount.class, methodParameter);
        return detailAccount == null ? false : true;
    }

    @Override
    public Object resolveArgument(MethodParameter methodParameter, ModelAndViewContainer modelAndViewContainer,
                                  NativeWebRequest nativeWebRequest, WebDataBinderFactory webDataBinderFactory) throws Exception {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // With no authentication in the security context the argument is simply null, whatever
        // errorOnInvalidType says.
        if (authentication == null) {
            return null;
        }

        Object principal = authentication.getPrincipal();
        // Rejects a non-null principal unless the parameter type can take a WarpAccount and the
        // token is an AbstractAuthenticationToken; a null principal always falls through to
        // building the account.
        if (principal != null && !(methodParameter.getParameterType().isAssignableFrom(WarpAccount.class) && ( AbstractAuthenticationToken.class.isInstance(authentication)))) {
            DetailAccount detailAccount = findMethodAnnotation(DetailAccount.class, methodParameter);
            if (detailAccount != null && detailAccount.errorOnInvalidType()) {
                throw new ClassCastException(principal + "is not assignable to" + methodParameter.getParameterType());
            } else {
                return null;
            }
        }

        WarpAccount warpAccount =  new WarpAccount();
        // Fields are copied only when the runtime class is TokenBaseAuthentication or one of its
        // supertypes; for any other class the returned WarpAccount has every field null. The casts
        // expect a String principal, a String isolation and a ClientType type, otherwise a
        // ClassCastException escapes.
        if(authentication.getClass().isAssignableFrom(TokenBaseAuthentication.class)){
            warpAccount.setPrincipal((String)authentication.getPrincipal());
            warpAccount.setPid((String)((TokenBaseAuthentication) authentication).getIsolation());
            warpAccount.setClientType((ClientType)((TokenBaseAuthentication) authentication).getType());
        }
        return warpAccount;
    }

    private <T extends Annotation> T findMethodAnnotation(Class<T> annotationClass, MethodParameter parameter) {
        T annotation = parameter.getParameterAnnotation(annotationClass);
        if (annotation != null) {
            return annotation;
        }
        Annotation[] annotationsToSearch = parameter.getMethodAnnotations();
        for (Annotation toSearch : annotationsToSearch) {
            // AnnotationUtils.findAnnotation walks the meta-annotations of each method annotation,
            // so a composed annotation carrying DetailAccount also matches; the first hit in the
            // returned order wins.
            annotation = AnnotationUtils.findAnnotation(toSearch.annotationType(), annotationClass);
            if (annotation != null) {
                return annotation;
            }
        }
        return null;
    }
}
