/*
 * Entry point for incoming URI links. It reads the "location" query parameter and maps it through
 * routes to a handler class name. The handler is built by reflection through its public
 * no-argument constructor and given the context and URI. For example, ?location=register builds a
 * RegisterRouteHandler. Any missing URI, parameter, mapping or failed construction falls back to
 * opening the home page.
 */
package com.es.CEdev.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.es.CEdev.activities.landingPages.HomePageActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.routing.RegisterRouteHandler;
import com.es.CEdev.utils.routing.RouteHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class RouterActivity extends AppCompatActivity {

    /**
     * Maps route names to fully qualified handler class names; filled by registerRoutes.
     */
    private HashMap<String, String> routes;
    private Context context;
    private Logger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        this.logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        // Must run before resolveRoute, which reads routes.
        registerRoutes();

        Uri data = getIntent().getData();

        if (data == null) {
            openHome();
            return;
        }

        String routeName = getLocationParam(data);
        if (routeName == null || routeName.isEmpty()) {
            openHome();
            return;
        }

        String routeClass = resolveRoute(routeName);
        if (routeClass == null || routeClass.isEmpty()) {
            openHome();
            return;
        }

        RouteHandler handler = createHandler(routeClass);
        if (handler == null) {
            openHome();
            return;
        }
        handler.handle(context, data);
    }

    private void registerRoutes() {
        routes = new HashMap<>();
        routes.put("register", RegisterRouteHandler.class.getName());
    }

    private String getLocationParam(Uri data) {
        return data.getQueryParameter("location");
    }

    private String resolveRoute(String routeName) {
        // Unknown names give "" rather than null; the caller treats both as no route.
        return routes.containsKey(routeName) ? routes.get(routeName) : "";
    }

    private void openHome() {
        HomePageActivity.launch(context);
    }

    /**
     * Class.forName and getConstructor need a public no-argument constructor. Each reflection
     * failure is logged with level 'e' and returns null, which sends the user home.
     */
    private RouteHandler createHandler(String handlerName) {
        try {
            Class handler = Class.forName(handlerName);
            Constructor constructor = handler.getConstructor();
            return (RouteHandler) constructor.newInstance();
        }  catch (ClassNotFoundException ce) {
            logger.log("RouterActivity", 'e', ce.getMessage(), true);
        } catch (NoSuchMethodException nsme) {
            logger.log("RouterActivity", 'e', nsme.getMessage(), true);
        } catch (IllegalAccessException iae) {
            logger.log("RouterActivity", 'e', iae.getMessage(), true);
        } catch (InstantiationException ie) {
            logger.log("RouterActivity", 'e', ie.getMessage(), true);
        } catch (InvocationTargetException ite) {
            logger.log("RouterActivity", 'e', ite.getMessage(), true);
        }
        return null;
    }
}
