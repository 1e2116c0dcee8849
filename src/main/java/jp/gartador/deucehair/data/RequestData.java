/*
 * Empty class with no fields or methods, so its instances carry no state.
 */
package jp.gartador.deucehair.data;

public class RequestData {

}
