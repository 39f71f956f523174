/*
 * Empty base type that every form class shown here extends.
 */
package calrorel.spt.fm995.form;

public class BaseForm {

}
