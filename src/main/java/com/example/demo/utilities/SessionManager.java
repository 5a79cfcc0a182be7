package com.example.demo.utilities;

import com.example.demo.model.Client;
import com.example.demo.model.ClientRole;
import com.example.demo.model.Litigant;
import com.example.demo.model.OpposingCounsel;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * Gestor de sesiones para mantener el LawsuitBuilder vivo durante todo el
 * proceso de creación de una demanda Implementa patrón Singleton thread-safe
 * para compartir el builder entre pantallas
 */
public class SessionManager {
	private static final Logger logger = Logger.getLogger(SessionManager.class.getName());

	/**
	 * Volatile is needed for the double-checked locking in getInstance, so other threads never see
	 * a half-built instance.
	 */
	private static volatile SessionManager instance;
	private static final Object lock = new Object();

	// Estado interno
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	/**
	 * All fields below are guarded by rwLock; read methods take the read lock and state changes
	 * take the write lock.
	 */
	private LawsuitBuilder currentBuilder;
	private LocalDateTime sessionStartTime;
	private String sessionId;
	private boolean sessionActive = false;

	// Almacenar datos de sesión
	private Map<String, Object> sessionData = new HashMap<>();

	// Estadísticas de uso
	private int totalSessions = 0;
	private LocalDateTime lastSessionTime;

	/**
	 * Constructor privado para patrón Singleton
	 */
	private SessionManager() {
		logger.info("تم إنشاء SessionManager");
	}

	/**
	 * Obtiene la instancia única del SessionManager (Thread-safe Singleton)
	 */
	public static SessionManager getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new SessionManager();
				}
			}
		}
		return instance;
	}

	// ================== GESTIÓN DE SESIÓN ==================

	/**
	 * Inicia una nueva sesión de creación de demanda Limpia cualquier sesión previa
	 * automáticamente
	 * 
	 * @return el ID de la nueva sesión creada
	 */
	public String startNewLawsuitSession() {
		// Starting a session always discards any active one first, including its unsaved builder
		// data and sessionData.
		rwLock.writeLock().lock();
		try {
			// Limpiar sesión anterior si existe
			if (sessionActive) {
				logger.info("إنهاء الجلسة السابقة قبل بدء جلسة جديدة");
				clearCurrentSession();
			}

			// Crear nueva sesión
			sessionId = generateSessionId();
			sessionStartTime = LocalDateTime.now();
			currentBuilder = new LawsuitBuilder();
			sessionActive = true;

			// Actualizar estadísticas
			totalSessions++;
			lastSessionTime = sessionStartTime;

			logger.info("تم بدء جلسة جديدة: " + sessionId);
			return sessionId;

		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Obtiene el LawsuitBuilder actual para compartir entre pantallas
	 * 
	 * @return el builder actual o null si no hay sesión activa
	 */
	public LawsuitBuilder getCurrentBuilder() {
		rwLock.readLock().lock();
		try {
			if (!sessionActive) {
				logger.warning("محاولة الوصول لـ Builder بدون جلسة نشطة");
				return null;
			}
			return currentBuilder;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Verifica si hay una sesión activa
	 * 
	 * @return true si hay una sesión en curso
	 */
	public boolean hasActiveSession() {
		rwLock.readLock().lock();
		try {
			// Active requires both the flag and a builder, so this is stricter than the checks in
			// the id and start-time getters.
			return sessionActive && currentBuilder != null;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Obtiene el ID de la sesión actual
	 * 
	 * @return ID de la sesión o null si no hay sesión activa
	 */
	public String getCurrentSessionId() {
		rwLock.readLock().lock();
		try {
			return sessionActive ? sessionId : null;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Obtiene el tiempo de inicio de la sesión actual
	 * 
	 * @return tiempo de inicio o null si no hay sesión activa
	 */
	public LocalDateTime getSessionStartTime() {
		rwLock.readLock().lock();
		try {
			return sessionActive ? sessionStartTime : null;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Obtiene la duración de la sesión en minutos
	 * 
	 * @return duración en minutos o -1 si no hay sesión
	 */
	public long getSessionDurationMinutes() {
		rwLock.readLock().lock();
		try {
			if (!sessionActive || sessionStartTime == null) {
				return -1;
			}
			return Duration.between(sessionStartTime, LocalDateTime.now()).toMinutes();
		} finally {
			rwLock.readLock().unlock();
		}
	}

	// ================== FINALIZACIÓN DE SESIÓN ==================

	/**
	 * Guarda la demanda en la base de datos y finaliza la sesión
	 * 
	 * @return ID de la demanda creada
	 * @throws Exception si hay error en el proceso
	 */
	public int saveAndEndSession() throws Exception {
		rwLock.writeLock().lock();
		try {
			// Checking, saving and clearing happen under one write lock, so no other thread can
			// change the builder mid-save.
			if (!sessionActive || currentBuilder == null) {
				throw new IllegalStateException("لا توجد جلسة نشطة للحفظ");
			}

			// Guardar en la base de datos
			int lawsuitId = currentBuilder.saveToDatabase();

			// Log de finalización
			long duration = getSessionDurationMinutes();
			logger.info("تم حفظ الدعوى " + lawsuitId + " وإنهاء الجلسة " + sessionId +
					" (مدة: " + duration + " دقيقة)");

			// Limpiar sesión
			clearCurrentSession();

			return lawsuitId;

		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Cancela y limpia la sesión actual Descarta todos los datos sin guardar
	 */
	public void cancelCurrentSession() {
		rwLock.writeLock().lock();
		try {
			if (sessionActive) {
				logger.info("إحصائيات الجلسات - المجموع: " + totalSessions);
				logger.info("تم إلغاء الجلسة: " + sessionId);
				clearCurrentSession();
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Método interno para limpiar la sesión actual y liberar recursos
	 */
	private void clearCurrentSession() {
		// Limpiar builder
		if (currentBuilder != null) {
			currentBuilder.reset(); // Limpiar datos internos del builder
			currentBuilder = null;
		}

		// Resetear estado de sesión
		sessionId = null;
		sessionStartTime = null;
		sessionActive = false;

		// Limpiar datos de sesión
		sessionData.clear();

		// Sugerir garbage collection para liberar memoria
		System.gc();
	}

	// ================== MÉTODOS ÚTILES PARA LAS PANTALLAS ==================

	/**
	 * Resetea el builder actual sin finalizar la sesión Útil para empezar a llenar
	 * una nueva demanda en la misma sesión
	 */
	public void resetCurrentBuilder() {
		rwLock.writeLock().lock();
		try {
			if (sessionActive && currentBuilder != null) {
				currentBuilder.reset();
				logger.info("تم إعادة تعيين Builder في الجلسة: " + sessionId);
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Obtiene estadísticas de la sesión para debugging/monitoring
	 * 
	 * @return información de estadísticas
	 */
	public SessionStats getSessionStats() {
		rwLock.readLock().lock();
		try {
			// Duration is 0 rather than -1 when no session is active; the nested read-lock call is
			// reentrant.
			return new SessionStats(
					totalSessions,
					sessionActive,
					sessionActive ? getSessionDurationMinutes() : 0,
					lastSessionTime);
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Cierra el SessionManager y limpia todos los recursos Debe llamarse al cerrar
	 * la aplicación
	 */
	public void shutdown() {
		rwLock.writeLock().lock();
		try {
			if (sessionActive) {
				logger.info("إنهاء الجلسة النشطة عند إغلاق التطبيق");
				clearCurrentSession();
			}

			logger.info("تم إيقاف SessionManager - إجمالي الجلسات: " + totalSessions);

		} finally {
			rwLock.writeLock().unlock();
		}
	}

	// ================== MÉTODOS PRIVADOS DE UTILIDAD ==================

	/**
	 * Genera un ID único para la sesión
	 */
	private String generateSessionId() {
		// Millisecond time plus a random 0..999 suffix; two sessions in the same millisecond can
		// still collide.
		return "LAWSUIT_SESSION_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 1000);
	}

	// ================== MÉTODOS DE CONVENIENCIA PARA PANTALLAS
	// ==================

	/**
	 * Inicia una nueva sesión y configura el cliente principal
	 * 
	 * @param client     Cliente principal de la demanda
	 * @param clientRole Rol del cliente (demandante, demandado, etc.)
	 * @return ID de sesión creada
	 */
	public String startSessionWithClient(Client client, String clientRole) {
		// Start and builder lookup are separate lock acquisitions, so another thread could replace
		// the session in between and the client would land on the new builder.
		String sessionId = startNewLawsuitSession();

		LawsuitBuilder builder = getCurrentBuilder();
		if (builder != null) {
			builder.setClient(client, clientRole);
		}

		return sessionId;
	}

	/**
	 * Inicia una nueva sesión y configura el cliente con roles
	 * 
	 * @param client      Cliente principal de la demanda
	 * @param clientRoles Roles del cliente configurados en la UI
	 * @return ID de sesión creada
	 */
	public String startSessionWithClient(Client client, ClientRole clientRoles) {
		String sessionId = startNewLawsuitSession();

		LawsuitBuilder builder = getCurrentBuilder();
		// A null role object starts the session but leaves the client unset.
		if (builder != null && clientRoles != null) {
			builder.setClientWithRoles(client, clientRoles);
		}

		return sessionId;
	}

	/**
	 * Añade un litigante al builder actual
	 * 
	 * @param litigant     Litigante a añadir
	 * @param litigantRole Rol del litigante en la demanda
	 * @return true si se añadió correctamente
	 */
	public boolean addLitigantToCurrentSession(Litigant litigant, String litigantRole) {
		// Returns the builder outside the lock, so the builder call itself is not protected by
		// rwLock.
		LawsuitBuilder builder = getCurrentBuilder();
		if (builder != null) {
			builder.addLitigant(litigant, litigantRole);
			return true;
		}
		return false;
	}

	/**
	 * Establece el contraparte en el builder actual
	 * 
	 * @param counsel Contraparte/oponente
	 * @return true si se estableció correctamente
	 */
	public boolean setOpposingCounselForCurrentSession(OpposingCounsel counsel) {
		LawsuitBuilder builder = getCurrentBuilder();
		if (builder != null) {
			builder.setOpposingCounsel(counsel);
			return true;
		}
		return false;
	}

	/**
	 * Establece los detalles básicos de la demanda
	 * 
	 * @param caseType    Tipo de caso
	 * @param caseSubject Asunto del caso
	 * @param courtName   Nombre del tribunal
	 * @return true si se establecieron correctamente
	 */
	public boolean setLawsuitDetailsForCurrentSession(String caseType, String caseSubject, String courtName) {
		LawsuitBuilder builder = getCurrentBuilder();
		if (builder != null) {
			builder.setBasicDetails(caseType, caseSubject, courtName);
			return true;
		}
		return false;
	}

	/**
	 * Obtiene el resultado de la validación de la sesión actual
	 * 
	 * @return resultado de validación o null si no hay sesión
	 */
	public ValidationResult validateCurrentSession() {
		LawsuitBuilder builder = getCurrentBuilder();
		return builder != null ? builder.validate() : null;
	}

	/**
	 * Clase para mantener estadísticas de la sesión
	 */
	public static class SessionStats {
		private final int totalSessions;
		private final boolean hasActiveSession;
		private final long currentSessionDuration;
		private final LocalDateTime lastSessionTime;

		public SessionStats(int totalSessions, boolean hasActiveSession,
				long currentSessionDuration, LocalDateTime lastSessionTime) {
			this.totalSessions = totalSessions;
			this.hasActiveSession = hasActiveSession;
			this.currentSessionDuration = currentSessionDuration;
			this.lastSessionTime = lastSessionTime;
		}

		// Getters
		public int getTotalSessions() {
			return totalSessions;
		}

		public boolean hasActiveSession() {
			return hasActiveSession;
		}

		public long getCurrentSessionDuration() {
			return currentSessionDuration;
		}

		public LocalDateTime getLastSessionTime() {
			return lastSessionTime;
		}

		@Override
		public String toString() {
			return String.format(
					"SessionStats{totalSessions=%d, hasActiveSession=%s, " +
					"currentSessionDuration=%d minutes, lastSessionTime=%s}",
					totalSessions, hasActiveSession, currentSessionDuration, lastSessionTime);
		}
	}

	/**
	 * Almacena datos genéricos en la sesión
	 * 
	 * @param key   Clave identificadora
	 * @param value Valor a almacenar
	 */
	public void setSessionData(String key, Object value) {
		rwLock.writeLock().lock();
		try {
			// sessionData is not tied to an active session: it can be written with no session
			// running, and is wiped whenever a session ends or a new one starts.
			sessionData.put(key, value);
			logger.info("Session data stored: " + key);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Recupera datos almacenados en la sesión
	 * 
	 * @param key Clave identificadora
	 * @return Valor almacenado o null si no existe
	 */
	public Object getSessionData(String key) {
		rwLock.readLock().lock();
		try {
			return sessionData.get(key);
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Elimina datos específicos de la sesión
	 * 
	 * @param key Clave identificadora
	 * @return Valor eliminado o null si no existía
	 */
	public Object removeSessionData(String key) {
		rwLock.writeLock().lock();
		try {
			Object removed = sessionData.remove(key);
			if (removed != null) {
				logger.info("Session data removed: " + key);
			}
			return removed;
		} finally {
			rwLock.writeLock().unlock();
		}
	}
}
