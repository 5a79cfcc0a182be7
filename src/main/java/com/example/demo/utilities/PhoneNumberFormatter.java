package com.example.demo.utilities;

/**
 * Servicio para formatear y normalizar números telefónicos según el país
 * seleccionado
 */
public class PhoneNumberFormatter {

	/**
	 * Formatea un número de teléfono agregando el código del país si no lo tiene
	 * 
	 * @param phoneNumber Número sin código de país
	 * @param countryCode Código telefónico del país (sin +)
	 * @return Número formateado con +countryCode al inicio
	 */
	public static String formatWithCountryCode(String phoneNumber, String countryCode) {
		// Null or blank input is returned unchanged, not as an empty string.
		if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
			return phoneNumber;
		}

		// Limpiar el número de espacios y caracteres especiales excepto +
		String cleaned = phoneNumber.replaceAll("[^\\d+]", "");

		// Si ya tiene + al inicio, asumir que ya tiene código de país
		if (cleaned.startsWith("+")) {
			return cleaned;
		}

		// Si comienza con 00, reemplazar por +
		if (cleaned.startsWith("00")) {
			return "+" + cleaned.substring(2);
		}

		// Si comienza con 0 (formato nacional), quitar el 0 y agregar código
		if (cleaned.startsWith("0")) {
			// With country code 34, "0612345678" becomes "+34612345678".
			return "+" + countryCode + cleaned.substring(1);
		}

		// Si el número ya incluye el código sin +, agregarlo
		if (cleaned.startsWith(countryCode)) {
			return "+" + cleaned;
		}

		// Verificar si es un número válido antes de agregar código
		if (cleaned.length() >= 7 && cleaned.length() <= 11) {
			return "+" + countryCode + cleaned;
		}

		// Si no es válido o es muy largo, devolver tal como está
		return phoneNumber;
	}

	/**
	 * Formatea un número usando el país seleccionado por defecto en la aplicación
	 * 
	 * @param phoneNumber Número sin código de país
	 * @return Número formateado con código del país seleccionado por defecto
	 */
	public static String formatWithDefaultCountry(String phoneNumber) {
		String selectedCountry = AppSettings.getSelectedCountry();
		String countryCode = CountryPhoneCodeMapper.getPhoneCodeForCountry(selectedCountry);
		return formatWithCountryCode(phoneNumber, countryCode);
	}

	/**
	 * Formatea un número para mostrar en la UI (con espacios para mejor legibilidad
	 * opcional)
	 * 
	 * @param phoneNumber Número ya procesado con código
	 * @return Número formateado para mejor legibilidad
	 */
	public static String formatForDisplay(String phoneNumber) {
		// Display formatting uses the default country, so the result depends on the current
		// AppSettings selection.
		if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
			return phoneNumber;
		}

		// Primero formatear con código de país por defecto
		phoneNumber = formatWithDefaultCountry(phoneNumber);

		// Obtener el código de país actual
		String selectedCountry = AppSettings.getSelectedCountry();
		String countryCode = CountryPhoneCodeMapper.getPhoneCodeForCountry(selectedCountry);

		// Agregar espacios para mejor legibilidad según la longitud
		if (phoneNumber.startsWith("+" + countryCode)) {
			int codeLength = countryCode.length();
			int totalLength = phoneNumber.length();

			// Diferentes patrones según la longitud total
			if (totalLength == codeLength + 9) { // Formato: +código XXXX XXXX
				return phoneNumber.substring(0, codeLength + 1) + " " +
						phoneNumber.substring(codeLength + 1, codeLength + 5) + " " +
						phoneNumber.substring(codeLength + 5);
			} else if (totalLength == codeLength + 10) { // Formato: +código XXXXX XXXX
				return phoneNumber.substring(0, codeLength + 1) + " " +
						phoneNumber.substring(codeLength + 1, codeLength + 6) + " " +
						phoneNumber.substring(codeLength + 6);
			} else if (totalLength == codeLength + 8) { // Formato: +código XXX XXXX
				return phoneNumber.substring(0, codeLength + 1) + " " +
						phoneNumber.substring(codeLength + 1, codeLength + 4) + " " +
						phoneNumber.substring(codeLength + 4);
			}
		}

		// Numbers with another country's prefix or an unmatched length are returned unspaced.
		return phoneNumber;
	}

	/**
	 * Elimina espacios y formato visual, dejando solo el número puro
	 * 
	 * @param phoneNumber Número con posible formato visual
	 * @return Número limpio sin espacios
	 */
	public static String cleanForStorage(String phoneNumber) {
		if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
			return phoneNumber;
		}

		// Eliminar todos los espacios y mantener el resto
		return phoneNumber.replaceAll("\\s+", "");
	}

	/**
	 * Valida si un número es válido según el país seleccionado
	 * 
	 * @param phoneNumber Número a validar
	 * @return true si el número es válido
	 */
	public static boolean isValidNumberForSelectedCountry(String phoneNumber) {
		if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
			return false;
		}

		String selectedCountry = AppSettings.getSelectedCountry();
		String countryCode = CountryPhoneCodeMapper.getPhoneCodeForCountry(selectedCountry);

		// Limpiar número
		String cleaned = phoneNumber.replaceAll("[^\\d]", "");

		// Si comienza con 00 (prefijo internacional), quitarlo
		if (cleaned.startsWith("00")) {
			cleaned = cleaned.substring(2);
		}

		// Número nacional sin código de país
		if (cleaned.length() >= 7 && cleaned.length() <= 11) {
			return true;
		}

		// Número que incluye el código del país seleccionado
		if (cleaned.length() >= 10 && cleaned.length() <= 15 && cleaned.startsWith(countryCode)) {
			return true;
		}

		return false;
	}
}
