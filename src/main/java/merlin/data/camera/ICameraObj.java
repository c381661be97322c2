/*
 * Joins the ICompElement and INamed contracts into one type without adding members.
 */
package merlin.data.camera;

import merlin.data.ICompElement;
import merlin.data.INamed;

public interface ICameraObj extends ICompElement,INamed { }
