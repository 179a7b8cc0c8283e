// Stands in for the CA SDK's CertInfo (its jar can't be had): the certificate attributes that
// ClientForAndroid.getCertAttribute returns. Nothing in the program reads its fields.
package com.obrenor.raapi.implement;

public class CertInfo {
}
