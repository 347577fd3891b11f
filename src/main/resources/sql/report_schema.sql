-- CSL's report DB: the daily report rows and the procedure CampaignReportDataDAOImpl calls.
CREATE TABLE IF NOT EXISTS campaign_report (
  report_date DATE NOT NULL,
  advertiser_name VARCHAR(255),
  campaign_name VARCHAR(255) NOT NULL,
  adpod_name VARCHAR(255) NOT NULL,
  recipe_name VARCHAR(255) NOT NULL,
  location_name VARCHAR(255),
  buy_id VARCHAR(64),
  page_id VARCHAR(64),
  ad_id VARCHAR(64),
  creative_id VARCHAR(64),
  site_id VARCHAR(64),
  impressions INT NOT NULL DEFAULT 0,
  clicks INT NOT NULL DEFAULT 0,
  widget_events INT NOT NULL DEFAULT 0,
  vtc_count INT NOT NULL DEFAULT 0,
  vtc_revenue DOUBLE NOT NULL DEFAULT 0,
  ctc_count INT NOT NULL DEFAULT 0,
  ctc_revenue DOUBLE NOT NULL DEFAULT 0,
  etc_count INT NOT NULL DEFAULT 0,
  etc_revenue DOUBLE NOT NULL DEFAULT 0,
  KEY campaign_report_recipe (campaign_name, adpod_name, recipe_name, report_date)
);

DROP PROCEDURE IF EXISTS ta_vtc_main_aggregation_report;
DELIMITER //
-- One recipe's rows from p_start to p_end, both included; a null advertiser matches any.
-- The look back window and the two parameters the DAO always passes as null are not used.
CREATE PROCEDURE ta_vtc_main_aggregation_report(
  IN p_lbw INT, IN p_start DATE, IN p_end DATE, IN p_advertiser VARCHAR(255), IN p_unused5 VARCHAR(255),
  IN p_campaign VARCHAR(255), IN p_adpod VARCHAR(255), IN p_recipe VARCHAR(255), IN p_unused9 VARCHAR(255),
  OUT p_query TEXT)
BEGIN
  SELECT report_date, advertiser_name, campaign_name, adpod_name, recipe_name, location_name,
         buy_id, page_id, ad_id, creative_id, site_id, impressions, clicks, widget_events,
         vtc_count, vtc_revenue, ctc_count, ctc_revenue, etc_count, etc_revenue
    FROM campaign_report
   WHERE campaign_name = p_campaign AND adpod_name = p_adpod AND recipe_name = p_recipe
     AND report_date BETWEEN p_start AND p_end
     AND (p_advertiser IS NULL OR advertiser_name = p_advertiser)
   ORDER BY report_date;
END //
DELIMITER ;
