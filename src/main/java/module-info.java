/**
 * Declares the application module: the JavaFX, SQLite JDBC, Google API client, HikariCP, logging
 * and system libraries it reads, the packages it exports, and which packages are opened for
 * reflective access.
 */
module com.example.demo {
    requires kernel;
    requires io;
    requires com.ibm.icu;
    requires layout;
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.graphics;
    requires javafx.web;
    requires javafx.media;
    requires org.xerial.sqlitejdbc;
    requires org.slf4j;
    requires com.google.api.services.drive;
    requires com.dlsc.formsfx;
    requires org.kordamp.bootstrapfx.core;
    requires com.google.api.client;
    requires com.google.api.client.json.gson;
    requires google.api.client;
    requires com.google.api.client.auth;
    requires com.google.api.client.extensions.jetty.auth;
    requires com.google.api.client.extensions.java6.auth;
    requires com.github.oshi;
    requires org.apache.commons.net;
    requires java.prefs;
    requires java.desktop;
    requires com.zaxxer.hikari;


    exports com.example.demo;
    exports com.example.demo.licensing;
    exports com.example.demo.admintool;
    exports com.example.demo.model;
    exports com.example.demo.utilities;

    // FXML loading injects private @FXML fields and calls private handlers, as in the task form
    // controller, which needs this package opened to javafx.fxml.
    opens com.example.demo to javafx.fxml;
    opens com.example.demo.licensing to javafx.fxml;
    opens com.example.demo.admintool to javafx.fxml, javafx.graphics;
    // Opened to javafx.base rather than javafx.fxml, since model classes are not FXML controllers.
    opens com.example.demo.model to javafx.base;
    opens com.example.demo.utilities to javafx.fxml;
}
