/*
 * Declares the UsrPrmSesEJBBean type only; it has no fields or methods.
 */
package enterepknl;

public class UsrPrmSesEJBBean {
}
