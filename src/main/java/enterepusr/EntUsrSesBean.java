/*
 * Declares the EntUsrSesBean type only; it carries no state or methods.
 */
package enterepusr;

public class EntUsrSesBean {
}
