package com.jalveno.concerto.objects;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashMessage
{
	/**
	 * SHA-512 du texte (UTF-8) en hexadécimal minuscule, deux chiffres par octet : la forme du
	 * hachage du mot de passe principal que renvoie WS_GetPassPrincipal.
	 * @return le hachage, ou "" en cas d'erreur
	 */
	public static String HashMessageToSHA_512(String message)
	{
		try {
			byte[] hash = MessageDigest.getInstance("SHA-512").digest(message.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash)
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (Exception e) {
			return "";
		}
	}
}
