/*
 * Spring MVC controller that maps /pay/successed and /pay/failed to the views named successed and
 * failed. With no method set in the mappings, it accepts any HTTP method.
 */
package controller;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class AppController {

    @RequestMapping("/pay/successed")
    public String viewSuccessedPayPage(Model model) {
        return "successed";
    }

    @RequestMapping("/pay/failed")
    public String viewFailedPayPage(Model model) {
        return "failed";
    }
}
